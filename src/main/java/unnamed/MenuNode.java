package unnamed;

import java.util.Vector;

/**
 * One entry of a menu tree. id is the text index of its label (-1 for a root list). An entry that
 * opens a list holds one child, the list itself, whose id repeats the entry's id; the list's
 * entries are that child's children.
 */
public final class MenuNode {
  public int id;
  public int selectedIndex;
  private int titleIndex;
  private MenuNode parent;
  private Vector items = new Vector();

  public MenuNode(int id, int titleIndex, MenuNode parent) {
    this.id = id;
    this.titleIndex = titleIndex;
    this.parent = parent;
    if(parent != null) {
      // Registration happens here, so children keep creation order and selectedIndex counts in
      // that order.
      parent.items.addElement(this);
    }
  }

  public int size() {
    return items.size();
  }

  public MenuNode getItem(int index) {
    // index must be 0..size()-1; Vector.elementAt throws ArrayIndexOutOfBoundsException otherwise.
    return (MenuNode)items.elementAt(index);
  }

  public MenuNode getParent() {
    return parent;
  }

  public int getTitleIndex() {
    return titleIndex;
  }
}
