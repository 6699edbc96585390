/*
 * Holds the parameters for a format-preserving encryption call: tweak data, tweak algorithm, an
 * optional column id and key version (all passed to the parent class), a required format, and,
 * through the builder, a charset and text encoding. Each constructor hands its arguments to the
 * superclass, rejects a null format with NAEException, then records the format with setFpeFormat.
 * The nested builder collects values through chainable setters and passes itself to a private
 * constructor. That constructor is the only path that sets a charset or replaces the default
 * encoding, so instances made with public constructors keep a null charset and ISO-8859-1.
 */
package com.dalberex.security.nae;

import java.nio.charset.StandardCharsets;

import javax.crypto.spec.IvParameterSpec;

public class FPEParameterAndFormatSpec extends NAEIvAndTweakDataParameter {

    /**
     * Holds the encoding name "ISO-8859-1" unless a builder supplied another; get_encoding returns
     * it as stored.
     */
    private String encoding = StandardCharsets.ISO_8859_1.name();
    /**
     * Stays null on the public-constructor paths, so get_charset returns null there.
     */
    private FPECharset charset;

    public FPEParameterAndFormatSpec(String tweakData, String tweakAlgo, FPEFormat format) {
        super(tweakData, tweakAlgo);
        // Null is rejected before setFpeFormat(format) runs; callers wanting no format pass FPEFormat.NONE.
        checkFormat(format);
        setFpeFormat(format);
    }

    public FPEParameterAndFormatSpec(String tweakData, String tweakAlgo, FPEFormat format,
            boolean isExternalVersion, byte[] keyVersion) {
        super(tweakData, tweakAlgo, isExternalVersion, keyVersion);
        checkFormat(format);
        setFpeFormat(format);
    }

    public FPEParameterAndFormatSpec(String tweakData, String tweakAlgo, FPEFormat format, String dbColumnID) {
        super(tweakData, tweakAlgo, dbColumnID);
        checkFormat(format);
        setFpeFormat(format);
    }

    public FPEParameterAndFormatSpec(String tweakData, String tweakAlgo, FPEFormat format, String dbColumnID,
            boolean isExternalVersion, byte[] keyVersion) {
        super(tweakData, tweakAlgo, dbColumnID, isExternalVersion, keyVersion);
        checkFormat(format);
        setFpeFormat(format);
    }

    /**
     * Every constructor calls this after super(...), because Java requires the superclass call to
     * come first. The parent state is therefore already built when a null format throws.
     */
    private void checkFormat(FPEFormat format) {
        if (format == null) {
            throw new NAEException("format can't be null. Instead use NONE as format.");
        }
    }

    /**
     * Only the builder constructor reaches this overload, which passes an IvParameterSpec to the
     * superclass.
     */
    private FPEParameterAndFormatSpec(IvParameterSpec ivSpec, String tweakData, String tweakAlgorithm,
            FPEFormat format, String dbColumnId, boolean isExternalVersion, byte[] keyVersion) {
        super(ivSpec, tweakData, tweakAlgorithm, dbColumnId, isExternalVersion, keyVersion);
        checkFormat(format);
        setFpeFormat(format);
    }

    /**
     * The chained constructor validates the format first, then the builder's charset and encoding
     * overwrite the defaults before setFpeCharset(charset) runs.
     */
    private FPEParameterAndFormatSpec(FPEParameterAndFormatBuilder builder) {
        // The builder's private fields are readable here because it is nested in this class. If
        // setFpeFormat(null) was called on the builder, this chain throws despite the builder's
        // NONE default.
        this(builder.spec, builder.tweakData, builder.tweakAlgorithm, builder.format,
                builder.dbColumnId, builder.isExternalVersion, builder.keyVersion);
        charset = builder.charset;
        encoding = builder.encoding;
        // The charset passed here is null when set_charset was never called on the builder.
        setFpeCharset(charset);
    }

    public String get_encoding() {
        return encoding;
    }

    public FPECharset get_charset() {
        return charset;
    }

    public static class FPEParameterAndFormatBuilder {

        private String tweakData;
        private String tweakAlgorithm;
        /**
         * The NONE default lets a builder with no format call pass checkFormat.
         */
        private FPEFormat format = FPEFormat.NONE;
        private String dbColumnId;
        private String encoding = StandardCharsets.ISO_8859_1.name();
        private FPECharset charset;
        private byte[] keyVersion;
        private boolean isExternalVersion;
        /**
         * Unless set_spec replaces it, build() passes this empty-IV spec to the superclass.
         */
        private IvParameterSpec spec = new IvParameterSpec(new byte[0]);

        public FPEParameterAndFormatBuilder() {}

        public FPEParameterAndFormatBuilder(String _tweakData) {
            tweakData = _tweakData;
        }

        public FPEParameterAndFormatBuilder set_tweakData(String _tweakData) {
            tweakData = _tweakData;
            return this;
        }

        public FPEParameterAndFormatBuilder set_tweakAlgorithm(String _tweakAlgorithm) {
            tweakAlgorithm = _tweakAlgorithm;
            return this;
        }

        public FPEParameterAndFormatBuilder setFpeFormat(FPEFormat fpeFormat) {
            format = fpeFormat;
            return this;
        }

        public FPEParameterAndFormatBuilder set_dbColumnId(String _dbColumnId) {
            dbColumnId = _dbColumnId;
            return this;
        }

        public FPEParameterAndFormatBuilder set_encoding(String _encoding) {
            encoding = _encoding;
            return this;
        }

        public FPEParameterAndFormatBuilder set_charset(FPECharset _charset) {
            charset = _charset;
            return this;
        }

        public FPEParameterAndFormatBuilder set_spec(IvParameterSpec _spec) {
            spec = _spec;
            return this;
        }

        /**
         * Stores the caller's array reference, so later changes to that array before build() are
         * seen.
         */
        public FPEParameterAndFormatBuilder setKeyVersion(byte[] keyVersion) {
            this.keyVersion = keyVersion;
            return this;
        }
        
        public FPEParameterAndFormatBuilder setIsExternalVersion(boolean isExternalVersion) {
            this.isExternalVersion = isExternalVersion;
            return this;
        }
        
        /**
         * Each call creates a new spec from the builder's current values, so one builder can
         * produce several specs.
         */
        public FPEParameterAndFormatSpec build() {
            return new FPEParameterAndFormatSpec(this);
        }
    }
}
