// Stand-in for the platform's MessageBoxResult: the button a confirm box was answered with.
package kd.bos.form;

public enum MessageBoxResult {
    None(0), Yes(6), No(7), Cancel(2), OK(1);

    private final int value;

    MessageBoxResult(int value) { this.value = value; }

    public int getValue() { return value; }
}
