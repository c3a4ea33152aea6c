/*
 * The fields are final and package-private. AdProviderAdapter reads name and privacyPolicyUrl
 * directly, while code in other packages can reach only the URL, through its getter.
 */
package app.list.adapter.content;

// An ad provider row of the consent form: id, name and privacy policy URL.
public class AdProviderItem {
    final String id;
    final String name;
    final String privacyPolicyUrl;

    public AdProviderItem(String id, String name, String privacyPolicyUrl) {
        this.id = id;
        this.name = name;
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }
}
