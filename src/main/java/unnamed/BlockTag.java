package unnamed;

/**
 * A div or li tag: closing it ends the block on top of the block stack and places it in its parent.
 */
public final class BlockTag extends TagHandler {

    public final void handle(int phase, TextSlot text) {
        // Only the closing phase (2) acts, and the top of the stack must be a FlowBlock.
        if (phase == 2) {
            FlowBlock block = (FlowBlock) text.end.pop();
            block.endLine();
            block.finish();
        }
    }
}
