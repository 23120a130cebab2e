/*
 * Stand-in for controlP5's slider, toggle and button, written from Volume's calls. Each is bound by
 * its name to the sketch: a slider to the int or float field, a toggle to the boolean field, a
 * button to the public method. Every change of value, setValue included, writes the field or calls
 * the method.
 */
package controlP5;

import java.lang.reflect.Field;

import processing.core.PApplet;

public class Controller {

  static final int SLIDER = 0;
  static final int TOGGLE = 1;
  static final int BUTTON = 2;

  PApplet sketch;
  String name;
  int kind;
  Field field;
  float x, y, w = 100, h = 20;
  float min = 0, max = 100, value;
  int ticks;
  int foreground, background, active, label, valueColor;

  Controller(PApplet sketch, String name, int kind) {
    this.sketch = sketch;
    this.name = name;
    this.kind = kind;
    try {
      if (kind != BUTTON) {
        field = sketch.getClass().getDeclaredField(name);
        field.setAccessible(true);
      }
      if (kind == TOGGLE) value = field.getBoolean(sketch) ? 1 : 0;
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException("no field " + name + " in the sketch", e);
    }
  }

  public Controller setPosition(float x, float y) {
    this.x = x;
    this.y = y;
    return this;
  }

  public Controller setSize(int w, int h) {
    this.w = w;
    this.h = h;
    return this;
  }

  public Controller setRange(float min, float max) {
    this.min = min;
    this.max = max;
    return this;
  }

  public Controller setNumberOfTickMarks(int ticks) {
    this.ticks = ticks;
    return this;
  }

  public Controller setValue(boolean on) {
    return setValue(on ? 1 : 0);
  }

  public Controller setValue(float value) {
    this.value = value;
    try {
      if (kind == BUTTON) sketch.getClass().getMethod(name).invoke(sketch);
      else if (field.getType() == boolean.class) field.setBoolean(sketch, value > 0);
      else if (field.getType() == int.class) field.setInt(sketch, (int) value);
      else field.setFloat(sketch, value);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException("cannot set " + name, e);
    }
    return this;
  }

  public Controller setColorForeground(int color) {
    foreground = color;
    return this;
  }

  public Controller setColorBackground(int color) {
    background = color;
    return this;
  }

  public Controller setColorActive(int color) {
    active = color;
    return this;
  }

  public Controller setColorLabel(int color) {
    label = color;
    return this;
  }

  public Controller setColorValue(int color) {
    valueColor = color;
    return this;
  }

  boolean inside(int mx, int my) {
    return mx >= x && mx < x + w && my >= y && my < y + h;
  }

  // A press sets a slider from x across its range, snapped to the tick marks; it flips a toggle
  // and calls a button's method.
  void press(int mx) {
    if (kind == SLIDER) {
      float v = PApplet.constrain(min + (max - min) * (mx - x) / w, min, max);
      if (ticks > 1) {
        float step = (max - min) / (ticks - 1);
        v = min + Math.round((v - min) / step) * step;
      }
      setValue(v);
    }
    else if (kind == TOGGLE) setValue(value == 0);
    else setValue(value);
  }

  void draw() {
    boolean over = inside(sketch.mouseX, sketch.mouseY);
    sketch.noStroke();
    sketch.rectMode(PApplet.CORNER);
    sketch.fill(background);
    sketch.rect(x, y, w, h);
    if (kind == SLIDER) {
      sketch.fill(over ? active : foreground);
      sketch.rect(x, y, w * (value - min) / (max - min), h);
    }
    if (kind == TOGGLE && value != 0) {
      sketch.fill(active);
      sketch.rect(x, y, w, h);
    }
    sketch.textSize(10);
    sketch.fill(label);
    if (kind == SLIDER) {
      sketch.text(name.toUpperCase(), x + w + 4, y + h / 2 + 4);
      sketch.fill(valueColor);
      sketch.text(field.getType() == int.class ? PApplet.str((int) value) : PApplet.nf(value, 0, 2), x + 4, y + h / 2 + 4);
    }
    else if (kind == TOGGLE) sketch.text(name.toUpperCase(), x, y + h + 12);
    else sketch.text(name.toUpperCase(), x + 4, y + h / 2 + 4);
  }
}
