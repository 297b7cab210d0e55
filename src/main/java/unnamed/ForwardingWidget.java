/*
 * A component that forwards selected events to a wrapped EventHandler. Codes 30002 and 701002 go
 * first to the base Component and then to the target, and the target's result is returned. Code
 * 30003 goes only to the target, and every other code stays with Component.
 */
package unnamed;

public final class ForwardingWidget extends Component {

    private EventHandler target;

    public ForwardingWidget(EventHandler target) {
        this.target = target;
    }

    public final int handleEvent(int eventId, int arg1, int arg2, int arg3, Object data1, Object data2, Object data3) {
        switch (eventId) {
            case 30002:
            case 701002:
                super.handleEvent(eventId, arg1, arg2, arg3, data1, data2, data3);
                return target.handleEvent(eventId, arg1, arg2, arg3, data1, data2, data3);
            case 30003:
                return target.handleEvent(eventId, arg1, arg2, arg3, data1, data2, data3);
            default:
                return super.handleEvent(eventId, arg1, arg2, arg3, data1, data2, data3);
        }
    }
}
