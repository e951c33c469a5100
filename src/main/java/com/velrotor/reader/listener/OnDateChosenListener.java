/*
 * Callback that receives a picked date as separate year, month and day integers.
 */
package com.velrotor.reader.listener;

public interface OnDateChosenListener {
  void onDateChosen(int year, int month, int day);
}
