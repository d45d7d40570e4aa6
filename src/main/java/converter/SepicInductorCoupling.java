/*
 * Two inductor coupling choices whose display text is the translated key, looked up once when each
 * constant is created.
 */
package converter;

import gui.TheApp;

enum SepicInductorCoupling {
  Coupled("PwrConvInSepicCoupled"),
  Uncoupled("PwrConvInSepicUncoupled");
  private final String label;
  SepicInductorCoupling(final String key) {
    label = TheApp.translate(key);
  }
  @Override
  public final String toString() {
    return label;
  }
}
