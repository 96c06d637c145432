/** Something that draws itself; TextPopup is one. */
public interface Drawable {
}
