/*
 * Holds one chart point: x, y and data are fixed when it is built, and right can be set
 * afterwards.
 */
package me.wellevex.androidcharts;

/**
 * 图表上的一个点：坐标 x/y 和它带的数据（数值、日期或文字）。网格线用 right 作为线的右端。
 */
public class Dot {

    /**
     * right stays 0 until setRight is called.
     */
    private float x, y, right;
    private Object data;

    public Dot(float x, float y, Object data) {
        this.x = x;
        this.y = y;
        this.data = data;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getRight() {
        return right;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public Object getData() {
        return data;
    }
}
