/*
 * Counts occurrences of values in a TreeMap, with keys in their natural order and an AtomicInteger
 * count per key. add and remove adjust a count, while addAll and removeAll apply another
 * multiset's counts. Iteration exposes the live map entries in key order. compareTo, equals and
 * hashCode give an ordering and equality over the entries, so whole multisets can serve as
 * comparable definitions.
 */
package renbefen.baynet;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TreeMultiSet<K> implements Comparable<TreeMultiSet<K>>, Iterable<Map.Entry<K, AtomicInteger>>
{
	
	public void add(K value)
	{
		add(value,1);
	}
	public void add(K value, int nb)
	{
		AtomicInteger count = data.get(value);
		if(count==null)
		{
			data.put(value, new AtomicInteger(nb));
		}
		else
		{
			count.addAndGet(nb);
		}
	}
	public void remove(K value)
	{
		remove(value,1);
	}
	
	public void remove(K value, int nb)
	{
		// Removing an absent value records a negative count; for example, remove(x,2) on an empty
		// set stores -2. A count that reaches exactly zero drops its key.
		AtomicInteger count = data.get(value);
		if(count==null)
		{
			data.put(value, new AtomicInteger(-nb));
		}
		else
		{
			count.addAndGet(-nb);
			if(count.get()==0)
			{
				data.remove(value);
			}
		}
	}
	
	public void addAll(TreeMultiSet<K>multiset)
	{
		for(Map.Entry<K, AtomicInteger> entry: multiset.data.entrySet())
		{
			add(entry.getKey(), entry.getValue().get());
		}
	}
	
	public void removeAll(TreeMultiSet<K>multiset)
	{
		for(Map.Entry<K, AtomicInteger> entry: multiset.data.entrySet())
		{
			remove(entry.getKey(), entry.getValue().get());
		}
	}

	protected TreeMap<K, AtomicInteger>data 	= new TreeMap<K, AtomicInteger>();		

	
	@Override
	public int compareTo(TreeMultiSet<K> o) 
	{
		// first comparison: get the size
		int c = data.size() - o.data.size();
		if(c!=0)return c;
		
		// With equal numbers of distinct keys, entries are walked together in key order. The first
		// differing key decides, then the first differing count.
		Set<Map.Entry<K, AtomicInteger>> s1 = this.data.entrySet();
		Set<Map.Entry<K, AtomicInteger>> s2 = o.data.entrySet();
		Iterator<Map.Entry<K, AtomicInteger>>i1 = s1.iterator();
		Iterator<Map.Entry<K, AtomicInteger>>i2 = s2.iterator();
		while(i1.hasNext())
		{
			Map.Entry<K, AtomicInteger> e1 = i1.next();
			Map.Entry<K, AtomicInteger> e2 = i2.next();
			c = ((Comparable<K>)e1.getKey()).compareTo(e2.getKey());
			if(c!=0) return c;
			c = e1.getValue().get()-e2.getValue().get();
			if(c!=0) return c;
		}
		return 0;
	}	
	
    @Override
    public boolean equals(Object obj) 
    {
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        
        @SuppressWarnings("unchecked")
		final TreeMultiSet<K> other = (TreeMultiSet<K>) obj;
        // Counts are AtomicIntegers, which equal only themselves, so the entries are compared by value.
        if (this.data != other.data && (this.data == null || this.compareTo(other) != 0))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Only the keys are hashed. Multisets that are equal under compareTo have the same keys,
        // so equal objects hash alike.
        return this.data.keySet().hashCode();
    }


	@Override
	public String toString()
	{
		String r = "{";
		for(Map.Entry<K, AtomicInteger> e: data.entrySet())
		{
			r += "("+e.getKey()+","+e.getValue()+") ";
		}
		r += "}";
		return r;
	}
	
	
	@Override
	public Iterator<Map.Entry<K, AtomicInteger>> iterator()
	{
		// The returned entries are the map's own, so changing a count through them changes this
		// multiset.
		return data.entrySet().iterator();
	}

}
