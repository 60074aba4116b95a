/*
 * Loads the signed-in user's resources from the PKI service and fills six text views with them.
 * onCreateView binds the views and subscribes to the user-resources request on an io thread. The
 * request uses the hosting MainActivity's crypto service and the token held by ShopApp. Results
 * are posted to the main thread for show. onDestroyView disposes the request and unbinds the
 * views, which is why show checks for a missing view.
 */
package by.garrobex.shop.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import by.garrobex.shop.MainActivity;
import by.garrobex.shop.R;
import by.garrobex.shop.app.ShopApp;
import by.peltelin.sdk.oauth2.entities.Cert;
import by.peltelin.sdk.oauth2.entities.UserData;
import by.peltelin.sdk.oauth2.entities.UserResources;
import by.peltelin.sdk.oauth2.hl.Oauth2ConnectorFactory;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Shows the signed-in user's resources from the PKI service.
 */
public class InfoFragment extends Fragment {
    private static final String TAG = "InfoFragment";

    @BindView(R.id.text_guid)
    TextView guid;
    @BindView(R.id.text_url)
    TextView url;
    @BindView(R.id.text_name)
    TextView name;
    @BindView(R.id.text_phone)
    TextView phone;
    @BindView(R.id.text_email)
    TextView email;
    @BindView(R.id.text_cert)
    TextView cert;

    private Unbinder unbinder;
    private Disposable loading;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        unbinder = ButterKnife.bind(this, view);
        try {
            // Casts the host to MainActivity and relies on its crypto service being connected,
            // which MainActivity.showContent makes sure of before adding this fragment; a
            // RemoteException from the factory is only logged and leaves the views empty.
            loading = Oauth2ConnectorFactory.getInstance(((MainActivity) getActivity()).getServiceCrypto())
                    .create(getString(R.string.pki_url))
                    .getUserResourcesObservable(ShopApp.getInstance().getAccessToken())
                    .subscribeOn(Schedulers.io())
                    .subscribe(resources -> mainHandler.post(() -> show(resources)),
                            error -> Log.e(TAG, "getUserResources", error));
        } catch (RemoteException e) {
            Log.e(TAG, "create", e);
        }
        return view;
    }

    private void show(UserResources resources) {
        UserData data = resources.getUserData();
        // The view may be gone before the answer comes.
        if (guid == null || data == null) {
            return;
        }
        guid.setText(data.getGuid());
        url.setText(data.getUrl());
        name.setText(data.getName());
        phone.setText(data.getPhone());
        email.setText(data.getEmail());
        Cert userCert = data.getCert();
        // A user without a certificate gets empty text rather than a NullPointerException.
        cert.setText(userCert != null ? userCert.getSubjectName() : null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // loading stays null when create threw, hence the check.
        if (loading != null) {
            loading.dispose();
        }
        unbinder.unbind();
    }
}
