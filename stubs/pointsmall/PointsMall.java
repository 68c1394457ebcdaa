// Stand-in for the points mall (billing) service: it keeps the orders it places and none is ever
// paid. Answers are JSON text.
package pointsmall;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class PointsMall {
    private final Set<String> orders = new HashSet<>();
    private int nextOrder = 1;

    /** Opens the mall, which places one order, and returns its out order id. */
    public String open() {
        String outOrderId = "order" + nextOrder++;
        orders.add(outOrderId);
        return outOrderId;
    }

    public String order(String outOrderId) {
        if (!orders.contains(outOrderId)) {
            return "{\"outOrderId\":" + JSONObject.quote(outOrderId) + ",\"error\":\"no such order\"}";
        }
        return "{\"outOrderId\":" + JSONObject.quote(outOrderId) + ",\"state\":\"unpaid\"}";
    }

    /** An unpaid order's state can't be changed: the answer is refused and the order as it stands. */
    public String updateOrderState(String outOrderId) {
        return "{\"updated\":false,\"order\":" + order(outOrderId) + "}";
    }

    public String lostOrders() {
        return "[]";
    }

    public String points() {
        return "{\"integral\":0}";
    }

    public String products() {
        return "[]";
    }
}
