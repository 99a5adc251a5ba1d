package ai.solsavia.code

/**
 * Told just before a runtime permission request is made with the given request code.
 */
interface PermissionRequestAware {
    /**
     * requestCode lets the implementer match the later result to this request.
     */
    fun onPermissionRequest(requestCode: Int)
}
