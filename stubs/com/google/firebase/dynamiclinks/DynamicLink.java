// Stand-in for com.google.firebase.dynamiclinks.DynamicLink (Dynamic Links, not served here): the builder puts
// the deep link and the Android, iOS, analytics and social parameters into the long link's query
// (<domain>/?link=..&apn=..&ibi=..&isi=..&utm_source=..&utm_medium=..&utm_campaign=..&st=..&sd=..); the short
// link is <domain>/<code>, the code derived from the long link, so one long link always gives the same short one.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class DynamicLink {

    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private IosParameters iosParameters;
        private AndroidParameters androidParameters;
        private GoogleAnalyticsParameters analyticsParameters;
        private SocialMetaTagParameters socialParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            this.iosParameters = iosParameters;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setGoogleAnalyticsParameters(GoogleAnalyticsParameters parameters) {
            this.analyticsParameters = parameters;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            this.socialParameters = parameters;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            if (domainUriPrefix == null || domainUriPrefix.isEmpty()) {
                throw new IllegalArgumentException("FDL domain is missing. Set with setDomainUriPrefix().");
            }
            Uri.Builder b = Uri.parse(stripSlash(domainUriPrefix)).buildUpon().path("/");
            if (link != null) {
                b.appendQueryParameter("link", link.toString());
            }
            if (androidParameters != null) {
                b.appendQueryParameter("apn", androidParameters.packageName);
            }
            if (iosParameters != null) {
                b.appendQueryParameter("ibi", iosParameters.bundleId);
                if (iosParameters.appStoreId != null) {
                    b.appendQueryParameter("isi", iosParameters.appStoreId);
                }
            }
            if (analyticsParameters != null) {
                appendIfSet(b, "utm_source", analyticsParameters.source);
                appendIfSet(b, "utm_medium", analyticsParameters.medium);
                appendIfSet(b, "utm_campaign", analyticsParameters.campaign);
            }
            if (socialParameters != null) {
                appendIfSet(b, "st", socialParameters.title);
                appendIfSet(b, "sd", socialParameters.description);
            }
            return new DynamicLink(b.build());
        }

        /** Completes with <domain>/<code>; fails when the link has no domain or no deep link. */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            // Unlike Firebase, which gets short links from the Dynamic Links service over the
            // network, this stub makes no network call. The task completes at once with a code
            // computed locally from the long link.
            try {
                if (link == null) {
                    throw new IllegalArgumentException("Deep link is missing. Set with setLink().");
                }
                String longLink = buildDynamicLink().getUri().toString();
                Uri shortLink = Uri.parse(stripSlash(domainUriPrefix) + "/" + shortCode(longLink));
                return Tasks.forResult(() -> shortLink);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }

        private static void appendIfSet(Uri.Builder b, String key, String value) {
            if (value != null) {
                b.appendQueryParameter(key, value);
            }
        }

        private static String stripSlash(String prefix) {
            return prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
        }

        // 12 characters of base 62 taken from the SHA-256 of the long link.
        private static String shortCode(String longLink) throws Exception {
            String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(longLink.getBytes(StandardCharsets.UTF_8));
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                // Each of the first 12 hash bytes is read as unsigned and taken modulo 62. For
                // example, byte 0xC8 is 200, and 200 % 62 = 14, which picks 'E'.
                code.append(chars.charAt((hash[i] & 0xff) % chars.length()));
            }
            return code.toString();
        }
    }

    public static final class IosParameters {
        final String bundleId;
        final String appStoreId;

        private IosParameters(String bundleId, String appStoreId) {
            this.bundleId = bundleId;
            this.appStoreId = appStoreId;
        }

        public static final class Builder {
            private final String bundleId;
            private String appStoreId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public Builder setAppStoreId(String appStoreId) {
                this.appStoreId = appStoreId;
                return this;
            }

            public IosParameters build() {
                return new IosParameters(bundleId, appStoreId);
            }
        }
    }

    public static final class AndroidParameters {
        final String packageName;

        private AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static final class Builder {
            private final String packageName;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }

    public static final class GoogleAnalyticsParameters {
        final String source;
        final String medium;
        final String campaign;

        private GoogleAnalyticsParameters(String source, String medium, String campaign) {
            this.source = source;
            this.medium = medium;
            this.campaign = campaign;
        }

        public static final class Builder {
            private String source;
            private String medium;
            private String campaign;

            public Builder() {
            }

            public Builder setSource(String source) {
                this.source = source;
                return this;
            }

            public Builder setMedium(String medium) {
                this.medium = medium;
                return this;
            }

            public Builder setCampaign(String campaign) {
                this.campaign = campaign;
                return this;
            }

            public GoogleAnalyticsParameters build() {
                return new GoogleAnalyticsParameters(source, medium, campaign);
            }
        }
    }

    public static final class SocialMetaTagParameters {
        final String title;
        final String description;

        private SocialMetaTagParameters(String title, String description) {
            this.title = title;
            this.description = description;
        }

        public static final class Builder {
            private String title;
            private String description;

            public Builder() {
            }

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description);
            }
        }
    }
}
