package a.b.a.a;

import android.content.Context;

import app.list.adapter.content.TwoLineAdapter;

import java.util.List;

// The consent form's list of ad providers.
public class b_2 extends TwoLineAdapter<a_2> {
    public b_2(Context context, List<a_2> providers) {
        super(context, providers);
    }

    @Override
    protected String getTitle(a_2 provider) {
        return provider.name;
    }

    @Override
    protected String getDetail(a_2 provider) {
        return provider.privacyPolicyUrl;
    }
}
