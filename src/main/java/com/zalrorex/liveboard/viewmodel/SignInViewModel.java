/*
 * Keeps the sign-out progress in LiveData that starts with no value until a State is set.
 */
package com.zalrorex.liveboard.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SignInViewModel extends ViewModel {

    private MutableLiveData<State> mSignOutLiveData = new MutableLiveData<>();

    public MutableLiveData<State> getSignOutLiveData() { return mSignOutLiveData; }

    public enum State {IN_PROGRESS, COMPLETED, NONE}
}
