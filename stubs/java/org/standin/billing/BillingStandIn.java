// Stand-in for an app-store billing service, which is not served here: every purchase answers unpaid.
package org.standin.billing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingStandIn {

	public interface PurchaseListener {
		void onPurchaseResult(String productId, boolean purchased);
	}

	private static final Set<String> owned = new HashSet<String>();

	public static boolean isOwned(String productId) {
		return owned.contains(productId);
	}

	public static String getPrice(String productId) {
		return "all".equals(productId) ? "9.99 EUR" : "4.99 EUR";
	}

	/**
	 * Asks for a purchase; the answer, unpaid, comes on the main thread.
	 */
	public static void purchase(final String productId, final PurchaseListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onPurchaseResult(productId, false);
			}
		});
	}

	/**
	 * Only a test's own call may record a purchase.
	 */
	public static void setOwnedForTest(String productId) {
		owned.add(productId);
	}
}
