/*
 * Orders contacts by display name through a Chinese-locale Collator, obtained anew on each
 * compare, and shares one lazily created comparator instance through getInstance.
 */
package org.lanremex;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class ChineseCharComp implements Comparator<Contact> 
{
	private static ChineseCharComp instance;
	
	public static ChineseCharComp getInstance()
	{
		if (instance == null)
			instance = new ChineseCharComp();
		return instance;
	}
	
	@Override
    public int compare(Contact o1, Contact o2) 
    {
        Collator myCollator = Collator.getInstance(Locale.CHINA);
        String name1 = o1.getDisplayName();
        String name2 = o2.getDisplayName();
        return myCollator.compare(name1, name2);
    }
}
