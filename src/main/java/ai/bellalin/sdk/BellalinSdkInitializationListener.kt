package ai.bellalin.sdk

/**
 * Interface definition for a callback to be invoked when the Bellalin SDK initialization completes.
 */
interface BellalinSdkInitializationListener {

  /**
   * Called when Bellalin SDK initialization completes; [error] is null on success.
   */
  fun onComplete(error: Error?)
}
