package szy.utility;

import java.util.LinkedList;

/**
 * Per ResultDispatcher, isLoginResult true marks a login result and false marks a node-list result.
 */
public interface ResultListener {

	void onResult(int code, String msg, LinkedList list, boolean isLoginResult);
}
