/*
 * Turns a 4-column grid of sixteen buttons into a calculator keypad that writes its running
 * expression into a bound TextView. Each button carries its key string as its tag, and a click
 * passes that key to onKey. onKey keeps the left operand, the operator and the right operand as
 * separate strings and edits whichever part was entered last. Pressing an operator while a right
 * operand exists evaluates the pending operation, and the result becomes the new left operand.
 * getCurValue folds in any pending operation, resets the state and returns the formatted result,
 * and setInitValue seeds the left operand.
 */
package com.synenor.ydg.input;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.synenor.utils.YDGUtils;
import com.synenor.ydg.R;
import com.dravevex.adapter.CustomerListAdapter;
import com.dravevex.utils.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 计算器特殊键盘
 */
public class CalcInput extends GridView implements View.OnClickListener {
  private static final String ADD = "+";

  private static final String MUL = "×";

  private static final String DIV = "÷";

  private static final String CLEAR = "C";

  private static final String DOT = ".";

  private static final String SUB = "-";

  private static MathContext MC = new MathContext(3);

  /**
   * Maps each non-digit key to the drawable used as its button background; render shows these keys
   * by image only, with no text.
   */
  static Map<String, Integer> SIGN_MAP = new HashMap<String, Integer>();

  static {
    SIGN_MAP.put(ADD, R.drawable.ydg_calc_add_selector);
    SIGN_MAP.put(SUB, R.drawable.ydg_calc_sub_selector);
    SIGN_MAP.put(MUL, R.drawable.ydg_calc_mul_selector);
    SIGN_MAP.put(DIV, R.drawable.ydg_calc_div_selector);
    SIGN_MAP.put(DOT, R.drawable.ydg_calc_dot_selector);
    SIGN_MAP.put(CLEAR, R.drawable.ydg_calc_clear_selector);
  }

  /**
   * The expression being typed: blank leftValue means nothing has been entered, blank op means the
   * right operand cannot start yet, and blank rightValue means no operation is pending.
   */
  private String leftValue, rightValue, op;

  /**
   * The last evaluated result, or the left operand when an operator is pressed with no right
   * operand; getCurValue reads it and then clears it.
   */
  private String curValue;

  public TextView getBindTextView() {
    return bindTextView;
  }

  public void setBindTextView(TextView bindTextView) {
    this.bindTextView = bindTextView;
  }

  private TextView bindTextView;

  private int cellHeight;

  private void init() {
    setNumColumns(4);
    cellHeight = getHeight() / 4;

    // The list order fills the grid row by row: "1 2 3 +", "4 5 6 -", "7 8 9 ×", ". 0 C ÷".
    List<String> data = new ArrayList<String>();
    data.add("1");
    data.add("2");
    data.add("3");
    data.add(ADD);
    data.add("4");
    data.add("5");
    data.add("6");
    data.add(SUB);
    data.add("7");
    data.add("8");
    data.add("9");
    data.add(MUL);
    data.add(DOT);
    data.add("0");
    data.add(CLEAR);
    data.add(DIV);
    setAdapter(new CalcGridViewAdpater(getContext(), R.layout.ydg_calcinput_item, data));
  }

  public CalcInput(Context context) {
    super(context);
    init();
  }

  public CalcInput(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private boolean isSepcialSign(String item) {
    return ADD.equals(item) || SUB.equals(item) || MUL.equals(item) || DIV.equals(item)
        || CLEAR.equals(item) || DOT.equals(item);
  }

  private boolean isDot(String item) {
    return DOT.equals(item);
  }

  private boolean isClear(String item) {
    return CLEAR.equals(item);
  }

  /**
   * Starts a fresh expression from an existing amount, so later keys append to it or apply an
   * operator to it.
   */
  public void setInitValue(String value) {
    this.leftValue = value;
    this.curValue = leftValue;
    this.rightValue = null;
    this.op = null;
  }

  /**
   * getCurValue nulls leftValue, so the returned result is stored back as leftValue and further
   * keys continue from it.
   */
  public void fillFinalValue() {
    leftValue = this.getCurValue();
    bindTextView.setText(leftValue);
  }

  /**
   * Pressing ADD first folds a pending operation into curValue: "3+4" gives 7.00. A lone left
   * operand such as "5" is copied into curValue unchanged.
   */
  public String getCurValue() {
    onKey(ADD);
    String value = curValue;
    curValue = null;
    leftValue = null;
    rightValue = null;
    op = null;
    return YDGUtils.formatMoney(value);
  }

  private void notifyValue(String value) {
    bindTextView.setText(value);
  }

  public void onKey(String key) {
    if (isSepcialSign(key)) {
      // A dot goes into the part being typed, and only if that part has no dot yet. When op is set
      // but no right operand exists, the right operand becomes "." on its own. When leftValue is
      // blank, the key falls through and changes nothing.
      if (isDot(key)) {
        if (!StringUtils.isBlank(rightValue)) {
          if (rightValue.indexOf(".") != -1) {
            return;
          }
          rightValue = rightValue + ".";

          notifyValue(leftValue + op + rightValue);
          return;
        } else if (!StringUtils.isBlank(op)) {
          this.rightValue = ".";
          notifyValue(leftValue + op + rightValue);
          return;
        } else if (!StringUtils.isBlank(leftValue)) {
          if (leftValue.indexOf(".") == -1) {
            leftValue = StringUtils.emptyIfNull(leftValue) + ".";
            notifyValue(leftValue);
            return;
          } else {
            return;
          }
        }
      }
      // Acts as backspace: it removes the last character of the right operand, else drops the
      // operator, else trims the left operand.
      if (isClear(key)) {
        if (bindTextView != null) {
          if (!StringUtils.isBlank(rightValue)) {
            this.rightValue = rightValue.substring(0, rightValue.length() - 1);
            notifyValue(leftValue + op + rightValue);
          } else if (!StringUtils.isBlank(op)) {
            this.op = null;
            notifyValue(leftValue);
          } else if (!StringUtils.isBlank(leftValue)) {
            leftValue = leftValue.substring(0, leftValue.length() - 1);
            notifyValue(leftValue);
          }
        }
        return;
      }
      if (!StringUtils.isBlank(leftValue)) {
        BigDecimal value = new BigDecimal(leftValue);
        if (!StringUtils.isBlank(rightValue)) {
          // A right operand that is only "." is not parsed, and the left value carries forward
          // unchanged.
          if (".".equals(rightValue)) {
            value = new BigDecimal(leftValue);
          } else {
            BigDecimal rightVal = new BigDecimal(rightValue);
            if (MUL.equals(op)) {
              value = value.multiply(rightVal).setScale(2,
                  RoundingMode.HALF_UP);
            } else if (DIV.equals(op)) {
              try {
                // Example: left "12", op "÷", right "5" gives 2.40. Dividing by zero throws, and
                // the handler resets every part to "" and blanks the display.
                value = value.divide(rightVal, 2, RoundingMode.HALF_UP);
              } catch (Exception e) {
                op = "";
                leftValue = "";
                rightValue = "";
                curValue = "";
                notifyValue("");
                return;
              }
            } else if (ADD.equals(op)) {
              value = value.add(rightVal).setScale(2,
                  RoundingMode.HALF_UP);
            } else if (SUB.equals(op)) {
              value = value.subtract(rightVal).setScale(2,
                  RoundingMode.HALF_UP);
            }
          }
          // The key just pressed becomes the next operator: "2.40+" after the division above.
          op = key;
          this.rightValue = null;
          leftValue = String.valueOf(value);
          curValue = String.valueOf(value);
          if (bindTextView != null) {
            notifyValue(String.valueOf(value) + op);
          }
        } else {
          // With no right operand, a new operator replaces the pending one: "7+" then "×" gives
          // "7×".
          op = key;
          curValue = leftValue;
          if (bindTextView != null) {
            notifyValue(String.valueOf(value) + op);
          }
        }
      }
    } else {
      if (bindTextView != null) {
        // Digits append to the right operand once an operator is set; otherwise they append to the
        // left operand.
        if (!StringUtils.isBlank(rightValue)) {
          rightValue = StringUtils.emptyIfNull(rightValue) + key;
          notifyValue(leftValue + op + rightValue);
        } else if (!StringUtils.isBlank(op)) {
          rightValue = key;
          notifyValue(leftValue + op + rightValue);
        } else {
          leftValue = StringUtils.emptyIfNull(leftValue) + key;
          notifyValue(leftValue);
        }
      }
    }
  }

  @Override
  public void onClick(View v) {
    // The tag holds the key string that render set on the button.
    String key = String.valueOf((v.getTag()));
    onKey(key);
  }

  public class CalcGridViewAdpater extends CustomerListAdapter<String> {

    public CalcGridViewAdpater(Context context, int itemLayoutId,
        List<String> mObjects) {
      super(context, itemLayoutId, mObjects);
    }

    @Override
    protected void render(String item, View view) {
      // Digit buttons show their text in white on the number background; every button sends its
      // clicks to the enclosing keypad.
      Button btn = (Button) view.findViewById(R.id.cell);
      btn.setTag(item);
      if (isSepcialSign(item)) {
        btn.setBackgroundResource(SIGN_MAP.get(item));
      } else {
        btn.setText(item);
        btn.setBackgroundResource(R.drawable.ydg_calc_num_selector);
        btn.setTextColor(Color.WHITE);
      }
      btn.setOnClickListener(CalcInput.this);
    }
  }
}
