/*
 * A plain bean for one bottom-menu entry. Each field has a getter and a setter, and no value is
 * checked. Unset fields keep Java's defaults: null for the texts, and 0, 0.0 and false for the
 * rest.
 */
package model;

/**
 * One entry of the bottom menu as the Dart side describes it. radius is the corner radius
 * in dp, index the entry's position in the list the Dart side gave.
 */
public class PkitemBean {
    private String title;
    /**
     * The colour as text, in whatever form the Dart side sends; it is not parsed here.
     */
    private String titleColor;
    private String font;
    private int fontSize;
    /**
     * A double with no range enforced here.
     */
    private double alpha;
    private boolean blank;
    private boolean top;
    private int radius;
    private int index;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public double getAlpha() {
        return alpha;
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    public boolean isBlank() {
        return blank;
    }

    public void setBlank(boolean blank) {
        this.blank = blank;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
