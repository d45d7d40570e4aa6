package converter;

import gui.TheApp;

enum SepicCoupling2 {
  Coupled("PwrConvInSepicCoupled"),
  Uncoupled("PwrConvInSepicUncoupled");
  private final String label;
  SepicCoupling2(final String key) {
    label = TheApp.translate(key);
  }
  @Override
  public final String toString() {
    return label;
  }
}
