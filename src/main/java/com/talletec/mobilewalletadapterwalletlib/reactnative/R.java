package com.talletec.mobilewalletadapterwalletlib.reactnative;

public final class R {
  private R() {}
}
