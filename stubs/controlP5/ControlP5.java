/*
 * Stand-in for the controlP5 library, which no registry serves: a small control panel written from
 * Volume's calls. It draws its sliders, toggles and buttons after each draw(), over the 3D scene,
 * and works them with the sketch's mouse.
 */
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class ControlP5 {

  PApplet sketch;
  ArrayList<Controller> controllers = new ArrayList<Controller>();
  Controller dragged;

  public ControlP5(PApplet sketch) {
    this.sketch = sketch;
    sketch.registerMethod("draw", this);
    sketch.registerMethod("mouseEvent", this);
  }

  public Controller addSlider(String name) {
    return add(new Controller(sketch, name, Controller.SLIDER));
  }

  public Controller addToggle(String name) {
    return add(new Controller(sketch, name, Controller.TOGGLE));
  }

  public Controller addButton(String name) {
    return add(new Controller(sketch, name, Controller.BUTTON));
  }

  Controller add(Controller controller) {
    controllers.add(controller);
    return controller;
  }

  public void draw() {
    sketch.pushStyle();
    sketch.hint(PApplet.DISABLE_DEPTH_TEST);
    for (Controller controller : controllers) controller.draw();
    sketch.hint(PApplet.ENABLE_DEPTH_TEST);
    sketch.popStyle();
  }

  public void mouseEvent(MouseEvent event) {
    int x = event.getX();
    int y = event.getY();
    if (event.getAction() == MouseEvent.PRESS) {
      for (Controller controller : controllers) {
        if (controller.inside(x, y)) {
          controller.press(x);
          if (controller.kind == Controller.SLIDER) dragged = controller;
        }
      }
    }
    else if (event.getAction() == MouseEvent.DRAG && dragged != null) dragged.press(x);
    else if (event.getAction() == MouseEvent.RELEASE) dragged = null;
  }
}
