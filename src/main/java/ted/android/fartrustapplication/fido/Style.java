/*
 * Holds an icon string and three public int fields, with no behaviour.
 */
package ted.android.fartrustapplication.fido;

public class Style {
        public int b;
        public String icon;
        public int r;
        public int g;
}
