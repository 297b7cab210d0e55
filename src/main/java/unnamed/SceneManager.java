/*
 * Registry mapping ids to Scene class names, creating each scene by reflection on its first
 * request and keeping it until releaseScene.
 */
package unnamed;

public final class SceneManager {
 
	private IntHashMap names;
	private IntHashMap scenes;

	/**
	 * Constructor for the SceneManager object
	 */
	public SceneManager() {
		names = new IntHashMap();
		scenes = new IntHashMap();
	}

	public final void registerName(int id, String className) {
		names.put(id, className);
	}

	/**
	 * With read false, a scene not yet created yields null rather than being built; a failed
	 * creation throws GameException.
	 */
	public final Scene getScene(int id, boolean read) {
		Scene scene = (Scene) scenes.get(id);
		if ((scene == null) && read) {
			String className = (String) names.get(id);
			try {
				scene = (Scene) Class.forName(className).newInstance();
				// 1: newly created scene
				scene.state = 1;
				scenes.put(id, scene);
			} catch (Exception ex) {
				ex.printStackTrace();
				new StringBuffer().append("No user interface for name = ").append(className).toString();
				throw new GameException();
			}
		} else if (scene != null) {
			// 2: already existing scene
			scene.state = 2;
		}
		if (scene != null) {
			scene.markTime(10);
		}
		return scene;
	}

	/**
	 * put returns the old scene, whose update then disposes its view.
	 */
	public final void releaseScene(int id) {
		Scene scene = (Scene) scenes.put(id, null);
		if (scene != null) {
			scene.update();
		}
	}

}
