// World y points up; x, y hold the centre in 1/1000 px, vx, vy in 1/1000 px per second
public class Sprite {
    public int type;
    public int x;
    public int y;
    public int vx;
    public int vy;
    /**
     * Added to the velocity once per unit of dt on each update.
     */
    public int ax;
    public int ay;
    public int width;
    public int height;
    public int state;
    public int timer;
    public boolean active = true;
    public int layer;

    public Sprite(int type) {
        this.type = type;
    }

    public int getCenterX() {
        // Integer division truncates toward zero, so -1500 gives -1, not -2.
        return x / 1000;
    }

    public int getCenterY() {
        return y / 1000;
    }

    public int getX() {
        // Since y points up, getY gives the bottom edge in whole pixels, matching setPosition.
        return getCenterX() - width / 2;
    }

    public int getY() {
        return getCenterY() - height / 2;
    }

    public void setCenter(int cx, int cy) {
        x = cx * 1000;
        y = cy * 1000;
    }

    public void setPosition(int left, int bottom) {
        setCenter(left + width / 2, bottom + height / 2);
    }

    public void update(int dt, int shift) {
        timer += dt;
        vx += ax * dt;
        vy += ay * dt;
        // The velocity is updated first, so the new velocity moves the sprite this step. The long
        // product keeps large velocity-times-dt values from overflowing int. With dt taken as
        // milliseconds, dt 40 and vx 50000 move x by 2000, which is 2 px.
        x += (int) ((long) vx * dt / 1000);
        y += (int) ((long) vy * dt / 1000);
    }
}
