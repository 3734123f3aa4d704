package compat;

/**
 * Implemented by an activity that prepares itself before a permission request is made.
 */
public interface PermissionRequestHook {

	/**
	 * Runs before the permission request is made, not after it.
	 */
	void prepareRequest();
}
