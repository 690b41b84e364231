/*
 * Callbacks for a social account being added or removed, or the main account passing from one
 * account to another.
 */
package com.dalraro.app.util;

import com.dalraro.app.data.data.SocialAccount;

public interface SocialsListener {
	void onAddSocial(SocialAccount account);
	void onRemoveSocial(SocialAccount account);
	void onMainSocialChanged(SocialAccount oldMain, SocialAccount newMain);
}
