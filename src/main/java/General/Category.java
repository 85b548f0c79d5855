/*
 * Holds a category name and compares two categories by their names.
 */
package General;

public class Category{
	public String name;
	public int compare(Category object1, Category object2)
	{
		return object1.name.compareTo(object2.name);
	}
}
