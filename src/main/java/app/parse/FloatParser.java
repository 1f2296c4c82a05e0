package app.parse;

/**
 * A fast float parser working on a range of a string. Returns {@link Float#NaN}
 * when the range does not start with a number; {@link #getPosition()} gives the
 * index after the last character read.
 */
class FloatParser {
  /**
   * Indexed by exponent 0..38; any other index throws.
   */
  private static final float[] POWERS_OF_TEN = { 1e0f, 1e1f, 1e2f, 1e3f, 1e4f, 1e5f, 1e6f, 1e7f, 1e8f, 1e9f,
      1e10f, 1e11f, 1e12f, 1e13f, 1e14f, 1e15f, 1e16f, 1e17f, 1e18f, 1e19f, 1e20f, 1e21f, 1e22f,
      1e23f, 1e24f, 1e25f, 1e26f, 1e27f, 1e28f, 1e29f, 1e30f, 1e31f, 1e32f, 1e33f, 1e34f, 1e35f,
      1e36f, 1e37f, 1e38f };

  private static final float[] NEGATIVE_POWERS_OF_TEN = { 1e-0f, 1e-1f, 1e-2f, 1e-3f, 1e-4f, 1e-5f, 1e-6f, 1e-7f,
      1e-8f, 1e-9f, 1e-10f, 1e-11f, 1e-12f, 1e-13f, 1e-14f, 1e-15f, 1e-16f, 1e-17f, 1e-18f,
      1e-19f, 1e-20f, 1e-21f, 1e-22f, 1e-23f, 1e-24f, 1e-25f, 1e-26f, 1e-27f, 1e-28f, 1e-29f,
      1e-30f, 1e-31f, 1e-32f, 1e-33f, 1e-34f, 1e-35f, 1e-36f, 1e-37f, 1e-38f, };

  private int position;

  int getPosition() {
    return position;
  }

  /**
   * Returns NaN for empty input, a missing digit, a mantissa over 63 bits or a magnitude outside
   * float range; getPosition is left where reading stopped.
   */
  float parseFloat(final String chars, final int start, final int end) {

    position = start;

    // no data to parse
    if (position >= end)
      return Float.NaN;

    // parse the sign
    boolean negative = false;
    switch (chars.charAt(position)) {
    case '-':
      position++;
      negative = true;
      break;
    case '+':
      position++;
      break;
    default:
      break;
    }

    final int numberStart = position;

    long value = 0;
    // significant digits taken into value
    int numDigits = 0;
    // zeros after the last non-zero digit, not yet taken into value
    int numZeroes = 0;
    // zeros before the first non-zero digit
    int numLeadingZeroes = 0;
    boolean decimalSeen = false;
    int decimalPos = 0;

    while (position < end) {
      final char ch = chars.charAt(position);
      if (ch == '0') {
        if (numDigits == 0) {
          numLeadingZeroes++;
        } else {
          numZeroes++;
        }
      } else if (ch >= '1' && ch <= '9') {
        // Zeros held back since the last non-zero digit are folded in here, e.g. "105": at '5'
        // value 1 becomes 10, then 105.
        numDigits += numZeroes;
        for (; numZeroes > 0; numZeroes--) {
          // value * 10 would overflow
          if (value > 922337203685477580L) {
            return Float.NaN;
          }
          value *= 10;
        }
        // 922337203685477580 is Long.MAX_VALUE / 10, so value * 10 stays in range; the added digit
        // can still wrap, caught below.
        if (value > 922337203685477580L) {
          return Float.NaN;
        }
        value = value * 10 + (ch - '0');
        numDigits++;
        if (value < 0) {
          return Float.NaN;
        }
      } else {
        if (ch != '.' || decimalSeen) {
          break;
        }
        // Counted from numberStart, so a leading sign is not included.
        decimalPos = position - numberStart;
        decimalSeen = true;
      }
      position++;
    }

    // no digits after the decimal point (decimalPos counts from numberStart)
    if (decimalSeen && position == numberStart + decimalPos + 1) {
      return Float.NaN;
    }

    // no integer digits
    if (numDigits == 0) {
      if (numLeadingZeroes == 0) {
        return Float.NaN;
      }
      // A run of zeros only counts as one digit with value 0.
      numDigits = 1;
    }

    // Trailing integer zeros go to the exponent, e.g. "1200": value 12, exponent 2.
    int exponent = numZeroes;
    if (decimalSeen) {
      // E.g. "12.5": 2 - 0 - 3 = -1 with value 125; "0.05": 1 - 2 - 1 = -2 with value 5.
      exponent = decimalPos - numLeadingZeroes - numDigits;
    }

    if (position < end) {
      // check for exponent
      switch (chars.charAt(position)) {
      case 'e':
      case 'E':
        position++;

        // nothing following
        if (position == end)
          return Float.NaN;

        // parse optional exponent sign
        boolean negativeExponent = false;
        boolean noExponent = false;

        switch (chars.charAt(position)) {
        case '-':
          negativeExponent = true;
          position++;
          break;
        case '+':
          position++;
          break;
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          break;
        default:
          // not an exponent, leave the 'e' unread
          position--;
          noExponent = true;
        }

        if (!noExponent) {
          // parse exponent digits
          final int exponentStart = position;
          int exponentValue = 0;
          digitLoop: while (true) {

            if (position >= end)
              break digitLoop;

            final char ich = chars.charAt(position);
            switch (ich) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
              if (exponentValue > (Integer.MAX_VALUE - 9) / 10) {
                return Float.NaN;
              }
              exponentValue = exponentValue * 10 + (ich - '0');
              position++;
              break;
            default:
              break digitLoop;
            }
          }

          // no digits
          if (position == exponentStart)
            return Float.NaN;

          if (negativeExponent) {
            exponent -= exponentValue;
          } else {
            exponent += exponentValue;
          }
        }
        break;
      default:
        break;
      }
    }

    // Count of digits before the decimal point, e.g. "12.5": 3 + (-1) = 2.
    int magnitude = numDigits + exponent;
    if (magnitude > 39 // there is no exponent that high
        || magnitude < -44) { // there is no exponent that low
      return Float.NaN;

    } else {
      float floatValue = value;
      if (value != 0L) {

        // apply the exponent
        if (exponent > 0) {
          // magnitude <= 39 with at least one digit keeps exponent <= 38, within the table.
          floatValue *= POWERS_OF_TEN[exponent];
        } else if (exponent < 0) {
          while (exponent < -38) {
            // multiply by a small factor first to stay within the table
            floatValue = (float) (floatValue * 1e-20);
            exponent += 20;
          }
          floatValue *= NEGATIVE_POWERS_OF_TEN[-exponent];
        }
      }

      // Sign applied last, so "-0" gives -0.0f.
      return (negative) ? -floatValue : floatValue;
    }
  }
}
