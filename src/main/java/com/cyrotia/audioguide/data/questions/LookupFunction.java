/*
 * Adapts either a map lookup or a failable function to a plain Function, chosen by mode.
 */
package com.cyrotia.audioguide.data.questions;

import java.util.function.Function;

import java.util.Map;

import org.apache.commons.lang3.function.Failable;
import org.apache.commons.lang3.function.FailableFunction;

public final class LookupFunction implements Function {

  // 0: dictionary lookup, otherwise: failable function call
  public final int mode;
  public final Object target;

  public LookupFunction(Object target, int mode) {
    this.mode = mode;
    this.target = target;
  }

  @Override
  public final Object apply(Object id) {
    // Mode 0 casts target to Map and id to String; any other mode casts target to
    // FailableFunction, whose checked exceptions Failable.apply rethrows unchecked.
    switch (mode) {
      case 0:
        return QuestionsHelper.lookup((Map) this.target, (String) id);
      default:
        return Failable.apply((FailableFunction) this.target, id);
    }
  }
}
