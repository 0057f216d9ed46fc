// Stand-in for the game's native library (libgame): a Robolectric shadow of AccountPlatform's
// native methods. It keeps, in order, what the Java side tells the game, and answers what the
// game would know from the fields below, which its caller sets.
package stubs;

import com.jalbefen.game.AccountPlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AccountPlatform.class)
public class NativeGame {
	public static final List<String> told = Collections.synchronizedList(new ArrayList<String>());
	public static final Map<String, String> params = new HashMap<String, String>();
	public static final Map<Integer, String> itemNames = new HashMap<Integer, String>();
	public static final Map<Integer, Integer> itemPrices = new HashMap<Integer, Integer>();
	public static int playerId, serverId, buyingItemId;

	@Implementation
	protected static void nativeGameReadyForLogin(boolean ready) {
		told.add("nativeGameReadyForLogin(" + ready + ")");
	}

	@Implementation
	protected static void nativeGameSetUserID(String uid) {
		told.add("nativeGameSetUserID(" + uid + ")");
	}

	@Implementation
	protected static void nativeGameSetUserName(String name) {
		told.add("nativeGameSetUserName(" + name + ")");
	}

	@Implementation
	protected static void nativeGameUpdatePlayerInfo() {
		told.add("nativeGameUpdatePlayerInfo()");
	}

	@Implementation
	protected static void nativeGameSetPaymentFinished(boolean success) {
		told.add("nativeGameSetPaymentFinished(" + success + ")");
	}

	@Implementation
	protected static String nativeGameGetParam(String key) {
		return params.get(key);
	}

	@Implementation
	protected static int nativeGameGetPlayerID() {
		return playerId;
	}

	@Implementation
	protected static int nativeGameGetServerIP() {
		return serverId;
	}

	@Implementation
	protected static int nativeGameGetBuyingItemId() {
		return buyingItemId;
	}

	@Implementation
	protected static String nativeGameGetItemName(int itemid) {
		return itemNames.get(itemid);
	}

	@Implementation
	protected static int nativeGameGetItemPrice(int itemid) {
		return itemPrices.getOrDefault(itemid, 0);
	}
}
