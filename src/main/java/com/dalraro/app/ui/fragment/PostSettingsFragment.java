/*
 * Shows the stored social accounts in a spinner and keeps the one flagged main in step with
 * storage through DalraroDataManager. onViewCreated loads the accounts, wraps SocialsAdapter in a
 * NothingSelectedSpinnerAdapter and selects the main account. List index i is always selected at
 * spinner position i + 1, and position 0 is selected when no account is main. A spinner pick or
 * any SocialsListener callback writes to storage, reloads the whole list from it and reselects.
 * The socials field is the one list that both the adapter and the reselect loops read.
 */
package com.dalraro.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dalraro.app.R;
import com.dalraro.app.data.DalraroDataManager;
import com.dalraro.app.data.data.SocialAccount;
import com.dalraro.app.util.NothingSelectedSpinnerAdapter;
import com.dalraro.app.util.SocialsListener;

import java.util.List;

public class PostSettingsFragment extends SherlockFragment implements SocialsListener {

    /**
     * The account currently flagged main after the last reload, or null when none is.
     */
    private SocialAccount mainAccount;
    private List<SocialAccount> socials;
    private Spinner spinner;
    
    /**
     * Optional and only told about main-account changes; add and remove are not forwarded to it.
     */
    private SocialsListener socialListener;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.post_settings_fragment, null);
    }
 
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
	    // The adapter reads socials on every call, so the list must be loaded before the adapter
	    // is attached.
	    DalraroDataManager dm = DalraroDataManager.getInstance(getActivity());
	    socials = dm.getAllSocialsAccounts();
        
        spinner = (Spinner) view.findViewById(R.id.spinner);
	    spinner.setAdapter(new NothingSelectedSpinnerAdapter(new SocialsAdapter(), R.layout.spinner_line, getActivity()));
	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            // The item comes from the wrapping adapter, so position is in spinner positions;
	            // setMainAccount accepts a null new account and then only clears the previous one.
	            setMainAccount(mainAccount, (SocialAccount) spinner.getAdapter().getItem(position));
            }

			@Override
            public void onNothingSelected(AdapterView<?> parent) {}
	    });
	    
	    // Picks the first account flagged main; if several are flagged, only the lowest index is
	    // selected.
	    SocialAccount account = null;
	    for (int i = 0; i < socials.size(); i++) {
	    	if (socials.get(i).main) {
	    		spinner.setSelection(i + 1);
	    		account = socials.get(i);
	    		break;
	    	}
	    }
	    mainAccount = account;
	    if (mainAccount == null) {
	    	spinner.setSelection(0);
	    }
    }

	/**
	 * Clears the flag on the previous main and sets it on the new one, saving each, then reloads
	 * from storage instead of trusting the passed objects. The spinner and mainAccount therefore
	 * show what storage holds. The listener is told last, with the pair as passed in rather than
	 * as reloaded.
	 */
	private void setMainAccount(SocialAccount prevMain, SocialAccount newMain) {
	    DalraroDataManager dm = DalraroDataManager.getInstance(getActivity());
	    if (prevMain != null) {
	    	prevMain.main = false;
	    	dm.saveSocialAccount(prevMain);
		}
		if (newMain != null) {
			newMain.main = true;
			dm.saveSocialAccount(newMain);
		}
		// Reassigning the field is enough for the adapter, which reads socials at each call.
		socials = dm.getAllSocialsAccounts();
		this.mainAccount = null;
		for (int i = 0; i < socials.size(); i++) {
			if (socials.get(i).main) {
				spinner.setSelection(i + 1);
				this.mainAccount = socials.get(i);
				break;
			}
		}
		if (this.mainAccount == null) {
			spinner.setSelection(0);
		}
		
		if (socialListener != null) {
			socialListener.onMainSocialChanged(prevMain, newMain);
		}
    }
    
    public void setSocialsListener(SocialsListener listener) {
    	this.socialListener = listener;
    }
    
	/**
	 * Plain adapter over the outer socials list; item ids are simply positions.
	 */
	private class SocialsAdapter extends BaseAdapter implements SpinnerAdapter {
        @Override
        public int getCount() {
            return socials.size();
        }
 
        @Override
        public Object getItem(int position) {
            return socials.get(position);
        }
 
        @Override
        public long getItemId(int position) {
            return position;
        }
 
        @Override
        public View getView(final int position, View view, ViewGroup vg) {
            View v = view;
            if (v == null) {
                // The inflated row is cast to TextView below, so the spinner_line layout's root
                // must be a TextView.
                v = View.inflate(getActivity(), R.layout.spinner_line, null);
            }
            
            ((TextView) v).setText(socials.get(position).getSocialName());
            
            return v;
        }
    }

	/**
	 * Saves the account, reloads the list and tells the spinner's adapter to redraw, then
	 * reselects the main account as onViewCreated does.
	 */
	@Override
    public void onAddSocial(SocialAccount socialAccount) {
	    DalraroDataManager dm = DalraroDataManager.getInstance(getActivity());
	    dm.saveSocialAccount(socialAccount);
	    socials = dm.getAllSocialsAccounts();
	    ((BaseAdapter) spinner.getAdapter()).notifyDataSetChanged();
	    mainAccount = null;
		for (int i = 0; i < socials.size(); i++) {
			if (socials.get(i).main) {
				spinner.setSelection(i + 1);
				mainAccount = socials.get(i);
				break;
			}
		}
		if (mainAccount == null) {
			spinner.setSelection(0);
		}
    }


	/**
	 * Same sequence as onAddSocial, with the account deleted instead of saved, so removing the
	 * main account leaves position 0 selected.
	 */
	@Override
    public void onRemoveSocial(SocialAccount socialAccount) {
	    DalraroDataManager dm = DalraroDataManager.getInstance(getActivity());
	    dm.deleteSocialAccount(socialAccount);
	    socials = dm.getAllSocialsAccounts();
	    ((BaseAdapter) spinner.getAdapter()).notifyDataSetChanged();
	    mainAccount = null;
		for (int i = 0; i < socials.size(); i++) {
			if (socials.get(i).main) {
				spinner.setSelection(i + 1);
				mainAccount = socials.get(i);
				break;
			}
		}
		if (mainAccount == null) {
			spinner.setSelection(0);
		}
    }

	/**
	 * Lets another component change the main account through this fragment; the change is stored
	 * here and then passed on to socialListener.
	 */
	@Override
    public void onMainSocialChanged(SocialAccount prevMain, SocialAccount newMain) {
		setMainAccount(prevMain, newMain);
    }

}
