/*
 * Shows one image in a black viewport that can be turned in quarter turns, zoomed from fitted size
 * up to 7/3 of it, and scrolled. fitImage works out the percentage that fits the on-screen
 * orientation of the image into bounds, then rebuilds scaledImage at that size times zoomLevel/3;
 * resizing, rotating, zooming and event 30002 all refit through it. The paint event draws
 * scaledImage with the Sprite transform for the current rotation, then draws zoom-out and zoom-in
 * buttons in the bottom-right corner. The GridModel methods handle scrolling and pointer drags: a
 * tap on a button steps zoomLevel, and while a button is held, scrolling and dragging are refused.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageZoomPanel extends Component implements GridModel {
	private Image sourceImage;
	private Image scaledImage;
	private Size scaledSize;
	private Point viewOffset;
	/**
	 * Every method that changes it keeps it between 3 and 7, so 7 gives 7/3 of the fitted size.
	 */
	private int zoomLevel = 3; // 3 = fitted to the view
	private int scalePercent = 100;
	private boolean zoomOutPressed;
	private boolean zoomInPressed;
	private CachedImage zoomIcon;
	/**
	 * Count of quarter turns, 0 to 3, used as the index into rotationTransforms; odd values swap
	 * width and height on screen.
	 */
	private int rotation = 0;

	private static final int[] rotationTransforms = new int[] {
				Sprite.TRANS_NONE,
				Sprite.TRANS_ROT90,
				Sprite.TRANS_ROT180,
				Sprite.TRANS_ROT270
		};

	public ImageZoomPanel() {
		int iconSize = 2 * FontCache.fontHeight / 3;
		// The bitmap is twice as wide as it is high: the paint code takes the zoom-in icon from
		// its left square and the zoom-out icon from its right square.
		zoomIcon = ImageCache.loadScaled("/zoom.png", iconSize * 2, iconSize);

		scaledSize = new Size();
		viewOffset = new Point();
	}

	public void setImage(Image image) {
		sourceImage = image;
		// Without a size no scale can be computed, so only the image is stored; a later resizeView
		// or event 30002 fits it.
		if (bounds.width <= 0 || bounds.height <= 0) {
			return;
		}
		fitImage(image);
		repaint();
	}

	private void fitImage(Image image) {
		// On null, the previous scaledImage and scaledSize stay as they are.
		if (image == null) {
			return;
		}

		int width = image.getWidth();
		int height = image.getHeight();
		
		// Only the fit uses the turned size; the scaled bitmap keeps the source orientation and
		// drawRegion turns it at paint time.
		if (rotation % 2 == 1) { // swap for 90 and 270 deg rotation
			int tmp = width;
			width = height;
			height = tmp;
		}

		// Example: a 400x300 image in a 200x200 view gives min(50, 66) = 50.
		scalePercent = Math.min(100 * bounds.width / width, 100 * bounds.height / height);

		// fitted size times zoomLevel / 3
		int max = Math.max(zoomLevel, 1);
		// Continuing the example with zoomLevel 4: 200*4/3 = 266 by 150*4/3 = 200, with integer
		// division truncating at each step.
		scaledImage = ImageTools.scaleImage(image,
				((image.getWidth() * scalePercent / 100) * max / 3), ((image.getHeight() * scalePercent / 100) * max / 3));

		scaledSize.width = scaledImage.getWidth();
		scaledSize.height = scaledImage.getHeight();
	}

	public int handleEvent(int type, int param1, int param2, int param3, Object param4, Object param5, Object param6) {
		switch (type) {
			case 30002:
				super.handleEvent(type, param1, param2, param3, param4, param5, param6);
				// Refits after the base handler, so scaledImage matches the bounds that handler
				// leaves.
				fitImage(sourceImage);
				return 0;

			case 30003:
				GraphicsWrapper g = (GraphicsWrapper) param4;

				// center image
				int offX = -viewOffset.x;
				int offY = -viewOffset.y;

				g.setColor(0x000000);
				g.fillRect(0, 0, bounds.width, bounds.height);

				// Size the image takes on screen after rotation, used for centering.
				int contentW = rotation % 2 == 0 ? scaledSize.width : scaledSize.height;
				int contentH = rotation % 2 == 0 ? scaledSize.height : scaledSize.width;

				// On an axis where the content fits, it is centered; otherwise it starts at
				// -viewOffset, so the scroll position shifts it.
				if (contentW <= bounds.width) {
					offX = (bounds.width - contentW) / 2;
				}

				if (contentH <= bounds.height) {
					offY = (bounds.height - contentH) / 2;
				}

				if (scaledImage != null) {
					g.drawRegion(scaledImage,
							0, 0, scaledSize.width, scaledSize.height, rotationTransforms[rotation], offX, offY,
							Graphics.TOP | Graphics.LEFT);
				}

				g.setColor(0xFFFFFF);

				// Falls back to NullRenderer when no renderer is registered under "awt.res".
				RenderBackend renderer = (RenderBackend) RuntimeUtils.getAttribute("awt.res");

				if (renderer == null) {
					renderer = NullRenderer.getInstance();
				}

				// These button rectangles must match the ones recomputed in dragPosition and
				// endDrag, or hits and repaints miss the drawn buttons.
				int btnW = 2 * FontCache.fontHeight;
				int btnH = FontCache.fontHeight + 4;

				renderer.drawSprite(g, 
						bounds.width - 8 - btnW * 2, bounds.height - 8 - btnH, btnW, btnH, zoomOutPressed);
				drawBorder(g, bounds.width - 8 - btnW * 2, bounds.height - 8 - btnH, btnW, btnH, zoomOutPressed);

				renderer.drawSprite(g,
						bounds.width - 8 - btnW, bounds.height - 8 - btnH, btnW, btnH, zoomInPressed);
				drawBorder(g, bounds.width - 8 - btnW, bounds.height - 8 - btnH, btnW, btnH, zoomInPressed);

				int iconSize = 2 * FontCache.fontHeight / 3;
				// Centers the icon in the zoom-out button; the zoom-in icon is drawn btnW further
				// right.
				int iconX = bounds.width - 8 - btnW * 2 + (btnW - iconSize) / 2;
				int iconY = bounds.height - 8 - btnH + (btnH - iconSize) / 2 - 1;

				// draw zoom out
				g.drawRegionAt(zoomIcon.image, iconSize, 0, iconSize, iconSize,
						iconX, iconY + 1);
				// draw zoom in
				g.drawRegionAt(zoomIcon.image, 0, 0, iconSize, iconSize,
						iconX + btnW, iconY + 1);
				break;

			default:
				return super.handleEvent(type, param1, param2, param3, param4, param5, param6);
		}

		return 0;
	}

	/**
	 * Unpressed buttons get one grey outline; pressed ones get two blue rectangles, one narrowed
	 * by a pixel on each side and one by a pixel at top and bottom.
	 */
	private static void drawBorder(GraphicsWrapper g, int x, int y, int w, int h, boolean pressed) {
		if (!pressed) {
			g.setColor(0x666666);
			g.drawRectInset(x, y, w, h);
		}
		else {
			g.setColor(0x4167B1);
			g.drawRectInset(x + 1, y, w - 2, h);
			g.drawRectInset(x, y + 1, w, h - 2);
		}
	}

	public void setContainer(Component parent) {
		this.parent = parent;
	}

	/**
	 * Dragging is refused while a zoom button is held, so a press on a button does not also
	 * scroll.
	 */
	public boolean canDrag() {
		if (zoomInPressed || zoomOutPressed) {
			return false;
		}

		return true;
	}

	public Point scrollTo(int x, int y) {
		if (zoomInPressed || zoomOutPressed) {
			return viewOffset;
		}

		viewOffset.x = x;
		viewOffset.y = y;

		repaint();
		return viewOffset;
	}

	/**
	 * Takes the new size as bounds and refits; the scroll offset is returned unchanged.
	 */
	public Point resizeView(int toWidth, int toHeight) {
		bounds.width = toWidth;
		bounds.height = toHeight;
		fitImage(sourceImage);
		return viewOffset;
	}

	/**
	 * Moves by one step in a direction: 5 is right, 2 is left, 1 is up, 6 is down, and any other
	 * value returns an unchanged copy. A 240x320 panel gives a step of 144.
	 */
	public Point adjustPosition(Point position, int switchEffect) {
		Point newPosition = new Point(position);
		// scroll step is 3/5 of the smaller side of the panel
		int scrollStep = Math.min(bounds.width, bounds.height) * 3 / 5;

		switch (switchEffect) {
			case 5:
				newPosition.x += scrollStep;
				break;

			case 2:
				newPosition.x -= scrollStep;
				break;

			case 1:
				newPosition.y -= scrollStep;
				break;

			case 6:
				newPosition.y += scrollStep;
				break;
		}

		return newPosition;
	}

	public Size getContentSize() {
		int w = (rotation % 2 == 0 ? scaledSize.width : scaledSize.height);
		int h = (rotation % 2 == 0 ? scaledSize.height : scaledSize.width);
		return new Size(w, h);
	}

	/**
	 * switchSource 2 counts as a tap, which changes the zoom; any other source only highlights the
	 * button under the pointer. The position argument is changed in place and returned.
	 */
	public Point dragPosition(Point pointer, Point position, int switchSource) {
		boolean tap = switchSource == 2;
		int btnW = 2 * FontCache.fontHeight;
		int btnH = FontCache.fontHeight + 4;

		int prevZoom = zoomLevel;

		Rect region;

		// zoom out button
		region = new Rect(bounds.width - 8 - btnW * 2, bounds.height - 8 - btnH, btnW, btnH);
		// Cleared on every call, so only the button under the current pointer stays highlighted.
		zoomInPressed = false;
		zoomOutPressed = false;

		if (region.contains(pointer.x, pointer.y)) {
			if (tap) {
				zoomLevel--;
				if (zoomLevel <= 3) {
					zoomLevel = 3;
				}
			}
			else {
				zoomOutPressed = true;
				repaintRegion(region);
			}
		}
		else {
			region = new Rect(bounds.width - 8 - btnW, bounds.height - 8 - btnH, btnW, btnH);
			// Repainted even when the pointer is elsewhere, which clears an earlier zoom-in
			// highlight.
			repaintRegion(region);

			if (region.contains(pointer.x, pointer.y)) {
				if (tap) {
					zoomLevel++;
					if (zoomLevel >= 7) {
						zoomLevel = 7;
					}
				}
				else {
					zoomInPressed = true;
					repaintRegion(region);
				}
			}
		}

		// After a zoom change the position is reset to 0 where the content fits, and pinned so the
		// view ends at the content edge where it would run past.
		if (prevZoom != zoomLevel) {
			fitImage(sourceImage);

			int contentW = (rotation % 2 == 0 ? scaledSize.width : scaledSize.height);
			int contentH = (rotation % 2 == 0 ? scaledSize.height : scaledSize.width);

			if (contentW <= bounds.width) {
				position.x = 0;
			}

			if (position.x + bounds.width >= scaledSize.width) {
				position.x = contentW - bounds.width;
			}

			if (contentH <= bounds.height) {
				position.y = 0;
			}

			if (position.y + bounds.height >= scaledSize.height) {
				position.y = contentH - bounds.height;
			}
		}

		repaint();

		return position;
	}

	public void startDrag() {
		// nothing to do
	}

	public void dispose() {
		// Releases the icon loaded in the constructor; it was cached under its scaled size, not the
		// bare path.
		zoomIcon.release();
	}

	/**
	 * Releases both buttons and repaints one strip, 2*btnW wide, that covers them both.
	 */
	public void endDrag() {
		int btnW = 2 * FontCache.fontHeight;
		int btnH = FontCache.fontHeight + 4;

		zoomInPressed = false;
		zoomOutPressed = false;

		repaint(bounds.width - 8 - btnW * 2, bounds.height - 8 - btnH, btnW * 2, btnH);
	}

	/**
	 * Wraps from 0 to 3; every turn returns to the fitted zoom and the origin.
	 */
	public void rotateLeft() {
		rotation--;
		if (rotation < 0) {
			rotation = 3;
		}

		zoomLevel = 3;
		fitImage(sourceImage);

		viewOffset.x = 0;
		viewOffset.y = 0;
		repaint();
	}

	public void rotateRight() {
		rotation++;
		if (rotation > 3) {
			rotation = 0;
		}

		zoomLevel = 3;
		fitImage(sourceImage);

		viewOffset.x = 0;
		viewOffset.y = 0;
		repaint();
	}

	/**
	 * Refits and clamps only when the level actually moved, so extra presses at 7 do nothing.
	 */
	public void zoomIn() {
		int prevZoom = zoomLevel;

		zoomLevel++;
		if (zoomLevel >= 7) {
			zoomLevel = 7;
		}

		if (prevZoom != zoomLevel) {
			fitImage(sourceImage);

			int contentW = (rotation % 2 == 0 ? scaledSize.width : scaledSize.height);
			int contentH = (rotation % 2 == 0 ? scaledSize.height : scaledSize.width);

			// Negative offsets are also reset here, along with the case where the content fits.
			if (viewOffset.x < 0 || contentW <= bounds.width) {
				viewOffset.x = 0;
			}

			if (viewOffset.x + bounds.width >= scaledSize.width) {
				viewOffset.x = contentW - bounds.width;
			}

			if (viewOffset.y < 0 || contentH <= bounds.height) {
				viewOffset.y = 0;
			}

			if (viewOffset.y + bounds.height >= scaledSize.height) {
				viewOffset.y = contentH - bounds.height;
			}

			repaint();
		}
	}

	/**
	 * Mirrors zoomIn, with a floor of 3 at fitted size.
	 */
	public void zoomOut() {
		int prevZoom = zoomLevel;

		zoomLevel--;
		if (zoomLevel <= 3) {
			zoomLevel = 3;
		}

		if (prevZoom != zoomLevel) {
			fitImage(sourceImage);

			int contentW = (rotation % 2 == 0 ? scaledSize.width : scaledSize.height);
			int contentH = (rotation % 2 == 0 ? scaledSize.height : scaledSize.width);

			if (contentW <= bounds.width) {
				viewOffset.x = 0;
			}

			if (viewOffset.x + bounds.width >= scaledSize.width) {
				viewOffset.x = contentW - bounds.width;
			}

			if (contentH <= bounds.height) {
				viewOffset.y = 0;
			}

			if (viewOffset.y + bounds.height >= scaledSize.height) {
				viewOffset.y = contentH - bounds.height;
			}

			repaint();
		}
	}
}
