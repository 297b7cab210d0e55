/*
 * Implemented by types that can hand out an OptionSet through getModel.
 */
package unnamed;

public interface ModelSource {
    public OptionSet getModel();
}
