/*
 * Serves ViewPager pages from a list supplied by the caller: getItem and getCount read that list
 * directly, and clearAll removes each listed fragment through the manager before emptying the
 * list.
 */
package com.zenrolia.android.activities.person;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class PersonPagerAdapter extends FragmentStatePagerAdapter
{
	/**
	 * The caller's list itself, not a copy; only the two-argument constructor sets it.
	 */
	private ArrayList<Fragment> fragmentsList;

	private FragmentManager fragmentManager;
	public PersonPagerAdapter(FragmentManager fm)
	{
		super(fm);
		fragmentManager = fm;
	}

	public PersonPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList)
	{
		super(fm);
		this.fragmentsList = fragmentList;
		fragmentManager = fm;
	}

	@Override
	public Fragment getItem(int index)
	{

		return fragmentsList.get(index);
	}
	
	@Override
	public int getCount()
	{
		return fragmentsList.size();
	}

	@Override
	public int getItemPosition(Object object)
	{
		// Returns the base result, so changing the list does not make the pager rebuild pages it
		// already shows.
		return super.getItemPosition(object);
	}

	public void clearAll()
	{
		// Each removal is committed as its own transaction.
		for (int i = 0; i < fragmentsList.size(); i++)
		{
			// 移除i位置上的fragment
			fragmentManager.beginTransaction().remove(fragmentsList.get(i))
					.commit();
		}

		fragmentsList.clear();
	}
}
