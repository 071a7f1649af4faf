/*
 * Wires an anonymous listener into the monitor subscription registry, creates two event points
 * whose keys differ only in app, model, name and activity fields, and fires each with named
 * values. It then removes the subscription and fires the first point again. Because the listener
 * only prints, console output shows which fires reached it while subscribed and after removal.
 */
import com.ibm.wsspi.bpm.monitor.EventData;
import com.ibm.wsspi.bpm.monitor.EventFilter;
import com.ibm.wsspi.bpm.monitor.EventPoint;
import com.ibm.wsspi.bpm.monitor.EventPointFactory;
import com.ibm.wsspi.bpm.monitor.EventPointKey;
import com.ibm.wsspi.bpm.monitor.listener.EventPointSubscriptionFactory;
import com.ibm.wsspi.bpm.monitor.listener.MonitorEventListener;
import com.ibm.wsspi.bpm.monitor.listener.MonitorEventPointData;

import java.util.Arrays;

/**
 * Subscribes a listener to a wildcard filter, fires a matching and a non-matching event point,
 * then unsubscribes and fires again. Run after the build with
 * java -cp target/classes example/Example.java
 */
public class Example {

    public static void main(String[] args) {
        MonitorEventListener listener = new MonitorEventListener() {
            public String getId() {
                return "example-listener";
            }

            public void OnMonitoringEvent(MonitorEventPointData data) {
                // The amount lookup is by name, so it finds a value only when "amount" was among
                // the names passed to fire.
                System.out.println("received " + data.getEventPointKey() + " names=" + Arrays.toString(data.getNames())
                                   + " values=" + Arrays.toString(data.getValues()) + " amount=" + data.getValue("amount"));
            }
        };
        // Only the first field is set; this same filter instance is kept so it can be handed back
        // to unsubscribe.
        EventFilter orders = new EventFilter("OrderApp", null, null, null, null, null, null);
        EventPointSubscriptionFactory.INSTANCE.subscribe(listener, orders);

        EventPointFactory factory = EventPointFactory.getInstance();
        EventPoint placed = factory.createEventPoint(new EventPointKey("OrderApp", "1.0", "BPD", "Orders", "Activity", "Place", "ENTRY"));
        EventPoint billed = factory.createEventPoint(new EventPointKey("BillingApp", "1.0", "BPD", "Bills", "Activity", "Bill", "ENTRY"));
        System.out.println("OrderApp event point enabled: " + placed.isEnabled() + ", BillingApp event point enabled: " + billed.isEnabled());

        // Names and values are parallel arrays by index: orderId pairs with A-17 and amount with
        // 250.
        placed.fire(new String[] { "orderId", "amount" }, new Object[] { "A-17", 250 });
        EventData data = new EventData();
        data.addData("billId", "B-3");
        billed.fire(data);

        // Passes the same listener and filter instances that were subscribed.
        EventPointSubscriptionFactory.INSTANCE.unsubscribe(listener, orders);
        System.out.println("after unsubscribe, OrderApp event point enabled: " + placed.isEnabled());
        placed.fire(new String[] { "orderId", "amount" }, new Object[] { "A-18", 99 });
        System.out.println("done");
    }
}
