// Stand-in for the tablet's layer (android.wetao), which can't be had here: a point that the
// native pen layer drew, in panel coordinates.
package android.wetao;

public class FlashPoint {
	public float x, y;
	public int penWidth, penType;
	public float press;
	public int action;

	public FlashPoint(float x, float y, int penWidth, int penType, float press, int action) {
		this.x = x;
		this.y = y;
		this.penWidth = penWidth;
		this.penType = penType;
		this.press = press;
		this.action = action;
	}
}
