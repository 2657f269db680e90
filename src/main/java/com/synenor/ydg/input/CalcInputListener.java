package com.synenor.ydg.input;

/**
 * 界面元素绑定到
 */
public interface CalcInputListener {
  /**
   * 某一个计算结果值
   */
  void notifyValue(String value);
}
