/*
 * Maps a plans JSON response onto Java objects through Gson. The top-level "results" array becomes
 * a list of planResults. Each plan nests its location, resource type, timings, coupon sets and
 * credit-pack sets as inner classes. @SerializedName ties a field to a JSON key whose name
 * differs; fields without it are matched by their own names, so renaming such a field changes
 * which key is read. The classes hold data only, with setters for just a few fields.
 */
package com.solvitec.visitormanagement.plan;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PlanModel {

    /**
     * Starts as an empty list, so a response without "results" still gives an empty list when Gson
     * builds PlanModel through its no-argument constructor.
     */
    @SerializedName("results")
    @Expose
    private ArrayList<planResults> plansResultList = new ArrayList<>();

    public ArrayList<planResults> getPlansResultList() {
        return plansResultList;
    }

    /**
     * One plan. The JSON key, not the field name, is the contract: access_period_unit fills
     * planDurationUnit and access_duration fills duration.
     */
    public class planResults implements Serializable {

        @SerializedName("id")
        @Expose
        private String id;

        @SerializedName("slug")
        @Expose
        private String slug;

        @SerializedName("access_period_unit")
        @Expose
        private String planDurationUnit;

        @SerializedName("description")
        @Expose
        private String description;

        /**
         * Held as an int, so an absent access_period leaves 0 and a non-integer value makes
         * parsing fail.
         */
        @SerializedName("access_period")
        @Expose
        private int accessPeriod;

        @SerializedName("name")
        @Expose
        private String name;

        @SerializedName("access_duration")
        @Expose
        private String duration;

        @SerializedName("price")
        @Expose
        private String price;

        @SerializedName("taxable_price")
        @Expose
        private String taxablePrice;

        @SerializedName("is_partial_access")
        boolean isPartialAccess;

        @SerializedName("partial_access_period")
        String partialAccessPeriod;

        @SerializedName("partial_access_period_unit")
        String partialAccessPeriodUnit;

        /**
         * Each element is a Timings, whose keys are matched by field name.
         */
        @SerializedName("timings")
        private ArrayList<Timings> timingsArrayList = new ArrayList<>();

        @SerializedName("plancoupon_set")
        private ArrayList<PlanCouponSet> planCouponSetArrayList = new ArrayList<>();

        @SerializedName("plancreditpack_set")
        private ArrayList<PlanCreditPackSet> planCreditPackSetArrayList = new ArrayList<>();

        /**
         * resource_type fills the richer resource class here; a coupon maps the same key to the
         * smaller resourceType class.
         */
        @SerializedName("resource_type")
        private resourceTypesInPlans resourceTypesInPlans;

        @SerializedName("location")
        private location location;

        /**
         * is_overnight surfaces as isNightPlan and is_request_only as isRequestOnly; both read
         * false when absent.
         */
        @SerializedName("is_overnight")
        private boolean isNightPlan;

        @SerializedName("is_request_only")
        private boolean isRequestOnly;

        public String getSlug() {
            return slug;
        }

        public void setSlug(String slug) {
            this.slug = slug;
        }

        public location getLocation() {
            return location;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPrice() {
            return price;
        }

        public String getDuration() {
            return duration;
        }

        public resourceTypesInPlans getResourceTypesInPlans() {
            return resourceTypesInPlans;
        }

        public String getPlanDurationUnit() {
            return planDurationUnit;
        }

        public int getAccessPeriod() {
            return accessPeriod;
        }

        public ArrayList<Timings> getTimingsArrayList() {
            return timingsArrayList;
        }

        public String getDescription() {
            return description;
        }

        public boolean isPartialAccess() {
            return isPartialAccess;
        }

        public String getPartialAccessPeriod() {
            return partialAccessPeriod;
        }

        public String getPartialAccessPeriodUnit() {
            return partialAccessPeriodUnit;
        }

        public boolean isNightPlan() {
            return isNightPlan;
        }

        public ArrayList<PlanCouponSet> getPlanCouponSetArrayList() {
            return planCouponSetArrayList;
        }

        public ArrayList<PlanCreditPackSet> getPlanCreditPackSetArrayList() {
            return planCreditPackSetArrayList;
        }

        public String getTaxablePrice() {
            return taxablePrice;
        }

        public boolean isRequestOnly() {
            return isRequestOnly;
        }
    }

    public class Timings implements Serializable {

        private String day;
        private String day_of_week;
        private String is_open_on_day;
        private String open_time;
        private String close_time;

        public String getDay () {
            return day;
        }

        public String getDay_of_week () {
            return day_of_week;
        }

        public String getIs_open_on_day () {
            return is_open_on_day;
        }

        public String getOpen_time () {
            return open_time;
        }

        public String getClose_time () {
            return close_time;
        }
    }

    /**
     * The keys are the plain field names slug, name, photos and address; address nests a single
     * full_address string.
     */
    public class location implements Serializable{

        private String slug, name;

        private ArrayList<Photos> photos = new ArrayList<>();

        private Address address;

        public String getSlug() {
            return slug;
        }

        public Address getAddress() {
            return address;
        }

        public ArrayList<Photos> getPhotos() {
            return photos;
        }

        public String getName() {
            return name;
        }
    }

    public class Photos implements Serializable{
        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }

    }

    public class Address implements Serializable{
        @SerializedName("full_address")
        private String fullAddress;

        public String getFullAddress() {
            return fullAddress;
        }

    }

    /**
     * The only static nested class here. id, slug and url are read by field name, and url is the
     * only one that can be changed after parsing.
     */
    public static class CouponsPhotosInPlan implements Serializable {
        private String id, slug;
        String url;

        public String getSlug() {
            return slug;
        }

        public String getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Carries just the name and photos keys and sits under a coupon's resource_type.
     */
    public class resourceType implements Serializable {

        @SerializedName("name")
        private String resourceName;

        @SerializedName("photos")
        private ArrayList<CouponsPhotosInPlan> couponsPhotosList = new ArrayList<>();

        public ArrayList<CouponsPhotosInPlan> getCouponsPhotosList() {
            return couponsPhotosList;
        }

        public String getResourceName() {
            return resourceName;
        }
    }

    /**
     * capacity stays a String while number_of_enabled_resources is parsed into the int
     * nuberOfEnabledResource.
     */
    public class resourceTypesInPlans implements Serializable {

        @SerializedName("name")
        private String resourceName;

        @SerializedName("number_of_enabled_resources")
        private int nuberOfEnabledResource;

        @SerializedName("capacity")
        private String capacity;

        @SerializedName("is_meeting_room")
        private boolean isMeetingRoom;

        @SerializedName("slug")
        private String slug;

        @SerializedName("photos")
        private ArrayList<CouponsPhotosInPlan> couponsPhotosList = new ArrayList<>();

        public ArrayList<CouponsPhotosInPlan> getCouponsPhotosList() {
            return couponsPhotosList;
        }

        public String getSlug() {
            return slug;
        }

        public String getResourceName() {
            return resourceName;
        }

        public int getNuberOfEnabledResource() {
            return nuberOfEnabledResource;
        }

        public String getCapacity() {
            return capacity;
        }

        public boolean isMeetingRoom() {
            return isMeetingRoom;
        }
    }

    /**
     * One coupon entry of a plan: the "coupon" object plus id and quantity read by field name.
     * quantity stays a String, so callers must parse it before any arithmetic.
     */
    public class PlanCouponSet implements Serializable {

        @SerializedName("coupon")
        public coupons coupons;

        public int id;

        public String quantity;

        public int getId() {
            return id;
        }

        public com.solvitec.visitormanagement.plan.PlanModel.coupons getCoupons() {
            return coupons;
        }

        public String getQuantity() {
            return quantity;
        }
    }

    /**
     * name maps to serviceName; icon is read by field name.
     */
    public class services implements Serializable{

        @SerializedName("name")
        private String serviceName;

        private String icon;

        public String getServiceName() {
            return serviceName;
        }

        public String getIcon() {
            return icon;
        }

    }

    /**
     * access_period is a String here, unlike the plan's int accessPeriod, and its unit comes from
     * access_period_unit.
     */
    public class coupons implements Serializable {

        private String name;

        private String slug;

        @SerializedName("access_period")
        private String accessPeriod;

        @SerializedName("access_period_unit")
        private String accessPeriodUnit;

        @SerializedName("resource_type")
        private resourceType resourceType;

        public String getName() {
            return name;
        }

        public String getSlug() {
            return slug;
        }

        public String getAccessPeriod() {
            return accessPeriod;
        }

        public String getAccessPeriodUnit() {
            return accessPeriodUnit;
        }

        public resourceType getResourceType() {
            return resourceType;
        }
    }

    /**
     * num_credits, validity_in_days and price all stay strings, so count or day arithmetic needs
     * parsing first; service fills the services class.
     */
    public class creditsPack implements Serializable {

        private String name;

        private String slug;

        @SerializedName("num_credits")
        private String numCredits;

        @SerializedName("validity_in_days")
        private String validityInDays;

        @SerializedName("price")
        private String price;

        @SerializedName("service")
        private services services;

        public String getName() {
            return name;
        }

        public String getSlug() {
            return slug;
        }

        public String getNumCredits() {
            return numCredits;
        }

        public String getPrice() {
            return price;
        }

        public String getValidityInDays() {
            return validityInDays;
        }

        public PlanModel.services getServices() {
            return services;
        }
    }

    /**
     * Mirrors PlanCouponSet for credit packs: credit_pack holds the pack, while id and quantity
     * are read by field name, and quantity stays a String.
     */
    public class PlanCreditPackSet implements Serializable {

        @SerializedName("credit_pack")
        public creditsPack creditsPack;

        public int id;

        public String quantity;

        public int getId() {
            return id;
        }

        public PlanModel.creditsPack getCreditsPack() {
            return creditsPack;
        }

        public String getQuantity() {
            return quantity;
        }
    }
}
