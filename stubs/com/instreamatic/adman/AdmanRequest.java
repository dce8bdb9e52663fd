// Stand-in for the Instreamatic Adman SDK (not served), with only the members that the plugin calls.
package com.instreamatic.adman;

/** What an ad is requested with; a field that was never given is null. */
public final class AdmanRequest {
    public final Region region;
    public final Integer siteId;
    public final Type type;
    public final Slot slot;
    public final Integer preview;

    private AdmanRequest(Region region, Integer siteId, Type type, Slot slot, Integer preview) {
        this.region = region;
        this.siteId = siteId;
        this.type = type;
        this.slot = slot;
        this.preview = preview;
    }

    public static final class Builder {
        private Region region;
        private Integer siteId;
        private Type type;
        private Slot slot;
        private Integer preview;

        public Builder setRegion(Region region) {
            this.region = region;
            return this;
        }

        public Builder setSiteId(Integer siteId) {
            this.siteId = siteId;
            return this;
        }

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        public Builder setSlot(Slot slot) {
            this.slot = slot;
            return this;
        }

        public Builder setPreview(Integer preview) {
            this.preview = preview;
            return this;
        }

        public AdmanRequest build() {
            return new AdmanRequest(region, siteId, type, slot, preview);
        }

        /** The request with the fields given to this builder, the others kept from the base. */
        AdmanRequest buildOver(AdmanRequest base) {
            return new AdmanRequest(
                    region != null ? region : base.region,
                    siteId != null ? siteId : base.siteId,
                    type != null ? type : base.type,
                    slot != null ? slot : base.slot,
                    preview != null ? preview : base.preview);
        }
    }
}
