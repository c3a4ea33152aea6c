package a.b.a.a;

// An ad provider row of the consent form: id, name and privacy policy URL (c()).
public class a_2 {
    final String id;
    final String name;
    final String privacyPolicyUrl;

    public a_2(String id, String name, String privacyPolicyUrl) {
        this.id = id;
        this.name = name;
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public String c() {
        return privacyPolicyUrl;
    }
}
