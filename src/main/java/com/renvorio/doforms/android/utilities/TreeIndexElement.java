/*
 * Tree node used to build an index of form entries: each node has a name, either a FormIndex value
 * or a string altValue depending on its constructor, an optional group index, and table and
 * checklist flags. Children are kept in insertion order, and addChild is the only path that also
 * sets a child's parent link; removal takes a child out of the list without clearing its parent.
 * Name lookups scan the children linearly, while removal by element goes through
 * Vector.removeElement, which matches by identity here because this class does not override
 * equals.
 */
package com.renvorio.doforms.android.utilities;

import java.util.Vector;

import org.elrovex.core.model.FormIndex;

public class TreeIndexElement
{
    private FormIndex groupIdx;
    private TreeIndexElement parent;
    /**
     * Insertion order is kept; getChildAt and removeChildAt index into this list and throw on an
     * out-of-range index.
     */
    private Vector<TreeIndexElement> children = new Vector<TreeIndexElement>();
    private FormIndex value;
    private String name;
    private String altValue;
    private boolean table = false;
    private boolean useCheckList = false;

    public TreeIndexElement(String name)
    {
        this.name = name;
    }

    public TreeIndexElement(String name, String value)
    {
        this.name = name;
        this.altValue = value;
    }

    public TreeIndexElement(String name, FormIndex value)
    {
        this.name = name;
        this.value = value;
    }

    public void setGroupIndex(FormIndex groupIdx)
    {
        this.groupIdx = groupIdx;
    }

    public FormIndex getGroupIndex()
    {
        return groupIdx;
    }

    public boolean isLeaf()
    {
        // A node is a leaf purely by having no children, whether or not it holds a value.
        return children.size() == 0;
    }

    public boolean isTable()
    {
        return table;
    }

    public void setTable(boolean table)
    {
        this.table = table;
    }

    public boolean isUseCheckList()
    {
        return useCheckList;
    }

    public void setUseCheckList(boolean useCheckList)
    {
        this.useCheckList = useCheckList;
    }

    public void setValue(FormIndex value)
    {
        this.value = value;
    }

    public Vector<TreeIndexElement> getChildrenWithName(String name)
    {
        return getChildrenWithName(name, false);
    }

    /**
     * Returns matches in child order as a new Vector, so a caller can remove them from the tree
     * while walking the result.
     */
    private Vector<TreeIndexElement> getChildrenWithName(String name, boolean ignoreNull)
    {
        Vector<TreeIndexElement> elements = new Vector<TreeIndexElement>();
        for (int i = 0; i < children.size(); ++i)
        {
            TreeIndexElement ele = children.elementAt(i);
            if (ele.getName().equals(name))
            {
                elements.addElement(ele);
            }
        }
        return elements;
    }

    public int getNumChildren()
    {
        return children.size();
    }

    public TreeIndexElement getChildAt(int index)
    {
        return children.elementAt(index);
    }

    public void addChild(TreeIndexElement element)
    {
        addChild(element, false);
    }

    /**
     * @param element
     * @param checkDup
     *            check for duplicated value
     */
    public void addChild(TreeIndexElement element, boolean checkDup)
    {
        // With checkDup, element is dropped silently when an existing child has a non-null value
        // equal to element's value; it gets no parent and the caller gets no signal. Children with
        // null values never count as duplicates, so an element whose value is null is always
        // added.
        boolean isValueDuplicated = false;
        if (checkDup)
        {
            for (int i = 0; i < children.size(); ++i)
            {
                TreeIndexElement ele = children.elementAt(i);
                if (ele.getValue() != null && ele.getValue().equals(element.getValue()))
                {
                    isValueDuplicated = true;
                    break;
                }
            }
        }

        if (!isValueDuplicated)
        {
            children.addElement(element);
            // Only an element that was actually added gets its parent set to this node.
            element.setParent(this);
        }
    }

    public TreeIndexElement getChild(String name)
    {
        for (int i = 0; i < children.size(); ++i)
        {
            TreeIndexElement child = children.elementAt(i);
            // Returns the first match in insertion order; name must not be null, while children
            // with null names are simply skipped.
            if (name.equals(child.getName())) { return child; }
        }
        return null;
    }

    public void removeChild(TreeIndexElement child)
    {
        // The removed child's parent field still points at this node afterwards.
        children.removeElement(child);
    }

    public void removeChild(String name)
    {
        // Only the first child with that name is removed; removeChildren removes every match.
        TreeIndexElement child = getChild(name);
        if (child != null)
        {
            removeChild(child);
        }
    }

    public void removeChildren(String name)
    {
        removeChildren(name, false);
    }

    public void removeChildren(String name, boolean ignoreNull)
    {
        // Matches are collected first and removed afterwards, so removals cannot shift the scan
        // over the children.
        Vector<TreeIndexElement> elements = getChildrenWithName(name, ignoreNull);
        for (int i = 0; i < elements.size(); ++i)
        {
            removeChild(elements.elementAt(i));
        }
    }

    public void removeChildAt(int index)
    {
        children.removeElementAt(index);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setParent(TreeIndexElement parent)
    {
        this.parent = parent;
    }

    public TreeIndexElement getParent()
    {
        return parent;
    }

    public FormIndex getValue()
    {
        return value;
    }

    public String getAltValue()
    {
        return altValue;
    }

    /**
     * make a new copy of this element, except that the children are not copied.
     */
    @Override
    public TreeIndexElement clone()
    {
        // Shallow copy of name, parent, altValue, both flags and the same FormIndex reference; the
        // copy starts with no children and no group index, and it is not added to the parent's
        // child list.
        TreeIndexElement ele = new TreeIndexElement(this.name);
        ele.setParent(this.parent);
        ele.altValue = this.altValue;
        ele.table = this.table;
        ele.useCheckList = this.useCheckList;
        ele.value = this.value;
        return ele;
    }
}
