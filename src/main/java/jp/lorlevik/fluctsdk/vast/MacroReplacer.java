/*
 * Expands bracketed macros such as [ERRORCODE] and [TIMESTAMP] in URL templates and leaves
 * anything it cannot resolve exactly as written. replace() scans the template once as a two-state
 * machine. Outside a macro it copies characters; after '[' it collects a name until ']', then
 * looks up a resolver through Macro.fromName and appends either its value or the original
 * bracketed text. replaceAll() builds a fresh replacer for each template, using the same device
 * info and error code.
 */
package jp.lorlevik.fluctsdk.vast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.log.DeviceInfo;

/**
 * An util for replacing macro expressions in VAST error url
 */

public class MacroReplacer {
    interface MacroResolver {
        @Nullable
        String resolve(@NonNull DeviceInfo deviceInfo, @Nullable VastError.VastErrorCode errorCode);
    }

    /**
     * Resolvable VAST macros
     */
    enum Macro {
        ERRORCODE("ERRORCODE", new MacroResolver() {
            @Nullable
            @Override
            public String resolve(@NonNull DeviceInfo deviceInfo,@Nullable VastError.VastErrorCode errorCode) {
                // A null or recoverable code resolves to null, which leaves "[ERRORCODE]" in the
                // URL; code 100 becomes "100".
                if (errorCode == null || errorCode.recoverable) return null;
                return String.valueOf(errorCode.code);
            }
        }),
        TIMESTAMP("TIMESTAMP", new MacroResolver() {
            @Nullable
            @Override
            public String resolve(@NonNull DeviceInfo deviceInfo, @Nullable VastError.VastErrorCode errorCode) {
                return String.valueOf(deviceInfo.getTimestamp());
            }
        });

        Macro(@NonNull String name, @NonNull MacroResolver resolver) {
            this.name = name;
            this.resolver = resolver;
        }

        @NonNull
        final String name;

        @NonNull
        final MacroResolver resolver;

        /**
         * The match is exact and case-sensitive: "ERRORCODE" resolves, "errorcode" does not.
         */
        @Nullable
        static Macro fromName(@NonNull String name) {
            for (Macro macro : values()) {
                if (macro.name.equals(name)) {
                    return macro;
                }
            }
            return null;
        }

    }

    private final String template;

    /**
     * Returns one output per template, in input order.
     */
    public static List<String> replaceAll(
            List<String> templates,
            @NonNull final DeviceInfo deviceInfo,
            @Nullable final VastError.VastErrorCode errorCode) {
        List<String> urls = new ArrayList<>();
        for (String url : templates) {
            urls.add(new MacroReplacer(url).replace(deviceInfo, errorCode));
        }
        return urls;
    }

    public MacroReplacer(@NonNull String template) {
        this.template = template;
    }

    @NonNull
    public String replace(@NonNull DeviceInfo deviceInfo, @Nullable VastError.VastErrorCode errorCode) {
        StringBuilder sb = new StringBuilder();

        // state machine
        boolean readingMacroName = false;
        StringBuilder tempNameBuilder = null;

        for (int i = 0; i < template.length(); i++) {
            char ch = template.charAt(i);
            if (!readingMacroName) {
                // template parse state mode
                if (ch == '[') {
                    tempNameBuilder = new StringBuilder();
                    readingMacroName = true;
                    continue;
                }
                sb.append(ch);
            } else {
                    // Example: "e?c=[ERRORCODE]&x=[FOO]" with code 100 gives "e?c=100&x=[FOO]";
                    // "[]" is likewise kept as it is.
                    if (ch == ']') {
                    // end parsing macro name
                    String macro = tempNameBuilder.toString();
                    String result = resolveMacro(macro, deviceInfo, errorCode);
                    if (result != null) {
                        sb.append(result);
                    } else {
                        // Could not find a matching macro. just keep the same string.
                        sb.append('[')
                                .append(macro)
                                .append(']');
                    }
                    readingMacroName = false;
                    tempNameBuilder = null;
                    continue;
                }
                tempNameBuilder.append(ch);
            }
        }
        // an unterminated macro is kept as plain text
        if (readingMacroName) {
            // For example, "a[TIME" ends while a name is still being read and comes out as
            // "a[TIME".
            sb.append('[').append(tempNameBuilder.toString());
        }

        return sb.toString();
    }

    @Nullable
    private String resolveMacro(@NonNull String macro,
                                @NonNull DeviceInfo deviceInfo,
                                @Nullable VastError.VastErrorCode errorCode) {
        // Both unknown names and resolvers that return null give null here.
        final Macro key = Macro.fromName(macro);
        if (key != null) {
            return key.resolver.resolve(deviceInfo, errorCode);
        }
        return null;
    }
}
