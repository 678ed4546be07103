/*
 * Main-thread task that builds the controller's current full-screen layout and adds it to the
 * container.
 */
package ad.controller;

public class ShowViewTask extends AdCallback {
  public final AdViewController controller;

  public ShowViewTask(AdViewController controller) {
    this.controller = controller;
  }

  @Override
  public void runTask() {
    controller.fullscreenView.buildLayout();
    controller.container.addView(controller.fullscreenView);
  }
}
