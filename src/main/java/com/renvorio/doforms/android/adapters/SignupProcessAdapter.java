/*
 * Pages through an ordered list of signup fragments that callers add, remove or replace while the
 * pager is live. Because getItemPosition always answers POSITION_NONE, each notifyDataSetChanged
 * makes the pager drop and rebuild every page from the list. The first container seen in
 * instantiateItem is kept so that remove and replace can call destroyItem on it before detaching
 * the old fragment through the fragment manager.
 */
package com.renvorio.doforms.android.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.renvorio.doforms.android.fragments.SignupBaseFragment;

import java.util.ArrayList;
import java.util.List;

public class SignupProcessAdapter extends FragmentPagerAdapter {

    private List<SignupBaseFragment> frms = new ArrayList<SignupBaseFragment>();
    private FragmentManager fm;

    public SignupProcessAdapter(FragmentManager fm) {
        super(fm);
        this.fm = fm;
    }

    @Override
    public SignupBaseFragment getItem(int position) {
        return frms.get(position);
    }

    @Override
    public int getCount() {
        return frms.size();
    }

    private ViewGroup container;
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        //Keep the first container so it can be referenced later when destroying a fragment
        if(this.container == null) {
            this.container = container;
        }
        return super.instantiateItem(container, position);
    }

    public void add(SignupBaseFragment frm){
        if (frm == null){
            return;
        }
        frms.add(frm);
        this.notifyDataSetChanged();
    }

    public boolean remove(SignupBaseFragment frm){
        // indexOf gives -1 for a fragment that is not in the list, which remove(int) rejects, so
        // the result is then false.
        return this.remove(frms.indexOf(frm)) != null;
    }

    public SignupBaseFragment remove(int index){
        // An out-of-range index returns null and leaves both the list and the pager untouched.
        if (index < 0 || index >= this.getCount()){
            return null;
        }
        SignupBaseFragment frm = frms.get(index);
        if (frm == null){
            return frm;
        }
        //Destroy the item before removing the fragment from the manager
        destroyItem(container, index, frm);
        fm.beginTransaction().remove(frm).commit();
        frms.remove(index);
        this.notifyDataSetChanged();
        return frm;
    }

    public int replace(int index, SignupBaseFragment frm) {
        SignupBaseFragment current = getItem(index);
        System.out.println(current.equals(frm));
        // Replacing a fragment with an equal one does nothing and returns -1; otherwise the result
        // is the identifier returned by FragmentTransaction.commit.
        if (!current.equals(frm)) {
            //Destroy the item before removing the old fragment from the manager
            destroyItem(container, index, current);
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(current);
            int value = ft.commit();
            frms.set(index, frm);
            this.notifyDataSetChanged();
            System.out.println(getItem(index).equals(frm));
            return value;
        }
        return -1;
    }

    public void clear(){
        // Unlike add and remove, this does not call notifyDataSetChanged.
        frms.clear();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
