/*
 * Shows each provider's name as the title and its privacy policy URL as the detail. The adapter
 * reads AdProviderItem's package-private fields directly, because both classes share a package.
 */
package app.list.adapter.content;

import android.content.Context;

import java.util.List;

// The consent form's list of ad providers.
public class AdProviderAdapter extends TwoLineAdapter<AdProviderItem> {
    public AdProviderAdapter(Context context, List<AdProviderItem> providers) {
        super(context, providers);
    }

    @Override
    protected String getTitle(AdProviderItem provider) {
        return provider.name;
    }

    @Override
    protected String getDetail(AdProviderItem provider) {
        return provider.privacyPolicyUrl;
    }
}
