// Stand-in, for this project, of the TiVo HME SDK View (written from the project's callers).
package com.tivo.hme.sdk;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A rectangle on the receiver's screen, inside its parent, showing at most one resource and
 * holding child views in creation order. The receiver stand-in keeps the tree in memory.
 */
public class View extends HmeObject implements IHmeEventHandler {
    private View parent;
    final List children = new CopyOnWriteArrayList();
    private int x, y, width, height;
    private int translationX, translationY;
    private float scaleX = 1, scaleY = 1;
    private float transparency;
    private boolean visible;
    private boolean painting = true;
    private Resource resource;
    int resourceFlags;
    private boolean removed;

    public View(View parent, int x, int y, int width, int height) {
        this(parent, x, y, width, height, true);
    }

    public View(View parent, int x, int y, int width, int height, boolean visible) {
        super(parent.getApp(), parent.getApp().newId());
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.visible = visible;
        parent.children.add(this);
    }

    /** The root view of an application. */
    View(Application app, int width, int height) {
        super(app, 2);
        this.width = width;
        this.height = height;
        this.visible = true;
    }

    public int getID() {
        return removed ? -1 : id;
    }

    public View getParent() {
        return parent;
    }

    public int getChildCount() {
        return children.size();
    }

    public View getChild(int index) {
        return (View) children.get(index);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Rectangle getBounds() {
        return new Rectangle(x, y, width, height);
    }

    public Point getLocation() {
        return new Point(x, y);
    }

    public Dimension getSize() {
        return new Dimension(width, height);
    }

    public Point getTranslate() {
        return new Point(translationX, translationY);
    }

    public int getTranslationX() {
        return translationX;
    }

    public int getTranslationY() {
        return translationY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getTransparency() {
        return transparency;
    }

    public boolean getVisible() {
        return visible;
    }

    public boolean getPainting() {
        return painting;
    }

    /**
     * Only stores the flag; the SDK's View also tells the receiver to hold or resume drawing.
     */
    public void setPainting(boolean painting) {
        this.painting = painting;
    }

    // Each setter changes the view at once; an animation only says how the receiver gets there.

    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setLocation(int x, int y, Resource animation) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setSize(int width, int height, Resource animation) {
        this.width = width;
        this.height = height;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setBounds(int x, int y, int width, int height, Resource animation) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Shifts the view's contents (its children) by (tx, ty). */
    public void setTranslation(int tx, int ty) {
        translationX = tx;
        translationY = ty;
    }

    public void setTranslation(int tx, int ty, Resource animation) {
        setTranslation(tx, ty);
    }

    public void setScale(float sx, float sy) {
        scaleX = sx;
        scaleY = sy;
    }

    public void setScale(float sx, float sy, Resource animation) {
        setScale(sx, sy);
    }

    /** 0 is opaque, 1 invisible. */
    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public void setTransparency(float transparency, Resource animation) {
        this.transparency = transparency;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setVisible(boolean visible, Resource animation) {
        this.visible = visible;
    }

    public void setResource(Object resource) {
        setResource(resource, resourceFlags);
    }

    /**
     * Shows a resource, with RSRC_ layout flags; anything but a Resource is looked up through
     * the application's getResource.
     */
    public void setResource(Object resource, int flags) {
        Resource shown = resource == null || resource instanceof Resource ? (Resource) resource : getApp().getResource(resource);
        if (this.resource != null && this.resource != shown) {
            this.resource.views.remove(this);
        }
        this.resource = shown;
        this.resourceFlags = flags;
        if (shown != null && !shown.views.contains(this)) {
            shown.views.add(this);
        }
    }

    public Resource getResource() {
        return resource;
    }

    /** Stops showing the resource without freeing it. */
    public void clearResource() {
        setResource(null, resourceFlags);
    }

    /** Takes the view and its children off the screen. */
    public void remove() {
        removeView();
    }

    public void remove(Resource animation) {
        removeView();
    }

    private void removeView() {
        if (parent != null) {
            parent.children.remove(this);
        }
        removed = true;
        if (resource != null) {
            resource.views.remove(this);
        }
    }

    public void setFocus() {
        getApp().setFocus(this);
    }

    public boolean hasFocus() {
        return getApp().getFocus() == this;
    }

    /** Told when the view gains (true) or loses (false) the focus. */
    public boolean handleFocus(boolean focus) {
        return false;
    }

    /**
     * Delivers the event to this view now; one that it does not take (but a resource's) goes on
     * to its parent, and from the top view to the application.
     */
    public void postEvent(HmeEvent event) {
        if (handleEvent(event) || event instanceof HmeEvent.ResourceInfo || event instanceof HmeEvent.FontInfo) {
            return;
        }
        if (parent != null) {
            parent.postEvent(event);
        } else if (event instanceof HmeEvent.Key) {
            getApp().handleKey((HmeEvent.Key) event);
        } else {
            getApp().handleEvent(event);
        }
    }

    boolean isRemoved() {
        return removed;
    }
}
