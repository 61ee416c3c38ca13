/*
 * Collects include and exclude lists through chained calls, each call appending its whole list to
 * the lists gathered so far.
 */
package com.melrinia.ui;

import java.util.ArrayList;
import java.util.List;

class FilterBuilder {
  List includes = new ArrayList();
  List excludes = new ArrayList();

  final FilterBuilder include(List includes) {
    this.includes.addAll(includes);
    return this;
  }

  final FilterBuilder exclude(List excludes) {
    this.excludes.addAll(excludes);
    return this;
  }
}
