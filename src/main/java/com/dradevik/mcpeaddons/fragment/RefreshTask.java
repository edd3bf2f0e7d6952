/*
 * Second step of CategoryFragment's pull-to-refresh: turns the spinner on, then restarts paging
 * with reload.
 */
package com.dradevik.mcpeaddons.fragment;

class RefreshTask implements Runnable {
  final CategoryFragment fragment;

  RefreshTask(CategoryFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    fragment.swipeRefresh.setRefreshing(true);
    fragment.reload();
  }
}
