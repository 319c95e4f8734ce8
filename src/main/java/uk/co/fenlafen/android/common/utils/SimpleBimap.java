/*
 * A two-way map that pairs each left value with one right value, kept in two HashMaps that mirror
 * each other. put, removeLeft, removeRight and clear change both maps together, while the lookups
 * and set views each read a single map.
 */
package uk.co.fenlafen.android.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SimpleBimap<Left, Right>
{
    /**
     * Forward and reverse maps; the sets returned below are the HashMaps' live views, so changing
     * the maps through them edits only one side.
     */
    private HashMap<Left, Right> leftRightHashMap = new HashMap<Left, Right>();
    private HashMap<Right, Left> rightLeftHashMap = new HashMap<Right, Left>();

    public SimpleBimap()
    {

    }

    public Set<Map.Entry<Left, Right>> getLeftRightEntrySet()
    {
        return this.leftRightHashMap.entrySet();
    }

    public Set<Map.Entry<Right, Left>> getRightLeftEntrySet()
    {
        return this.rightLeftHashMap.entrySet();
    }

    public Set<Left> leftSet()
    {
        return this.leftRightHashMap.keySet();
    }

    public Set<Right> rightSet()
    {
        return this.rightLeftHashMap.keySet();
    }

    public Right getRightForLeft(Left left)
    {
        return leftRightHashMap.get(left);
    }

    public Left getLeftForRight(Right right)
    {
        return rightLeftHashMap.get(right);
    }

    /**
     * Example: with pairs (a,1) and (b,2), put(a,2) first drops b and 2, then a and 1, and stores
     * a with 2, leaving a single pair.
     */
    public void put(Left left, Right right)
    {
        if(leftRightHashMap.containsKey(left) || rightLeftHashMap.containsKey(right))
        {
            // drop both old pairings so the two maps stay mirrored
            if(rightLeftHashMap.containsKey(right))
            {
                // remove returns the old partner, which is then removed from the other map.
                leftRightHashMap.remove(rightLeftHashMap.remove(right));
            }
            if(leftRightHashMap.containsKey(left))
            {
                rightLeftHashMap.remove(leftRightHashMap.remove(left));
            }
        }
        leftRightHashMap.put(left, right);
        rightLeftHashMap.put(right, left);

    }

    public void removeLeft(Left left)
    {
        Right right = leftRightHashMap.get(left);
        // Both entries are removed only when a partner was found for the given key.
        if(right != null)
        {
            rightLeftHashMap.remove(right);
            leftRightHashMap.remove(left);
        }
    }

    public void removeRight(Right right)
    {
        Left left = rightLeftHashMap.get(right);
        if(left != null)
        {
            rightLeftHashMap.remove(right);
            leftRightHashMap.remove(left);
        }
    }

    public void clear()
    {
        rightLeftHashMap.clear();
        leftRightHashMap.clear();
    }

    public boolean containsLeft(Left left)
    {
        return leftRightHashMap.containsKey(left);
    }

    public boolean containsRight(Right right)
    {
        return rightLeftHashMap.containsKey(right);
    }
}
