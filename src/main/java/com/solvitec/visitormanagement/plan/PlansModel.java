/*
 * Gson maps a plans-listing JSON response onto this object graph: the top-level "results" array
 * becomes a list of plan entries. Each plan carries a nested location (with address and photos), a
 * resource type (with photos), a list of daily timings, and lists of coupon and credit-pack sets.
 * Each inner class only maps JSON keys to fields through @SerializedName or matching field names
 * and exposes them through getters, with a few setters. Prices, capacities, quantities and times
 * are kept as strings, so any parsing or formatting is left to the code that reads them.
 */
package com.solvitec.visitormanagement.plan;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class  PlansModel {

    /**
     * Starts as an empty list, so the getter returns an empty list rather than null when this
     * object is built through its constructor and the key is absent; an explicit JSON null would
     * still replace it.
     */
    @SerializedName("results")
    @Expose
    private ArrayList<planResults> plansResultList = new ArrayList<>();

    /**
     * Returns the stored list itself, not a copy, so edits made through it change this model.
     */
    public ArrayList<planResults> getPlansResultList() {
        return plansResultList;
    }

    /**
     * One plan entry; the name, slug, price, duration, period unit and description all arrive as
     * text exactly as the server sent them.
     */
    public class planResults implements Serializable {

        @SerializedName("id")
        @Expose
        private String id;
        @SerializedName("name")
        @Expose
        private String name;
        @SerializedName("slug")
        @Expose
        private String slug;

        /**
         * Both prices are strings, so callers must parse or format them; nothing here checks that
         * they are numeric.
         */
        @SerializedName("price")
        @Expose
        private String price;


        @SerializedName("taxable_price")
        @Expose
        private String taxablePrice;

        /**
         * access_duration is mapped separately from access_period and access_period_unit below,
         * and no code here keeps the two in step.
         */
        @SerializedName("access_duration")
        @Expose
        private String duration;

        @SerializedName("location")
        private location location;

        @SerializedName("resource_type")
        private resourceTypesInPlans resourceTypesInPlans;

        @SerializedName("access_period_unit")
        @Expose
        private String planDurationUnit;

        /**
         * A primitive int: a missing key leaves 0, and a value that cannot be read as a number
         * makes parsing fail.
         */
        @SerializedName("access_period")
        @Expose
        private int accessPeriod;

        /**
         * One entry per day, rendered row by row by PlansTimingsAdapter.
         */
        @SerializedName("timings")
        private ArrayList<Timings> timingsArrayList = new ArrayList<>();

        @SerializedName("description")
        @Expose
        private String description;

        /**
         * A missing key leaves false here and null in the two period fields that follow.
         */
        @SerializedName("is_partial_access")
        boolean isPartialAccess;

        @SerializedName("partial_access_period")
        String partialAccessPeriod;

        @SerializedName("partial_access_period_unit")
        String partialAccessPeriodUnit;

        @SerializedName("is_overnight")
        private boolean isNightPlan;

        /**
         * Each set pairs a coupon or credit pack with a quantity for this plan.
         */
        @SerializedName("plancoupon_set")
        private ArrayList<PlanCouponSet> planCouponSetArrayList = new ArrayList<>();

        @SerializedName("plancreditpack_set")
        private ArrayList<PlanCreditPackSet> planCreditPackSetArrayList = new ArrayList<>();

        @SerializedName("is_request_only")
        private boolean isRequestOnly;

        public location getLocation() {
            return location;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) { this.id = id;}

        public String getName() { return name; }

        public void setName(String name) { this.name = name; }

        public String getSlug() { return slug; }

        public void setSlug(String slug) { this.slug = slug; }

        public String getPrice() { return price; }

        public String getDuration() { return duration; }

        public resourceTypesInPlans getResourceTypesInPlans() { return resourceTypesInPlans; }

        public String getPlanDurationUnit() { return planDurationUnit; }

        public int getAccessPeriod() { return accessPeriod; }

        public ArrayList<Timings> getTimingsArrayList() { return timingsArrayList; }

        public String getDescription() { return description; }

        public boolean isPartialAccess() { return isPartialAccess; }

        public String getPartialAccessPeriod() { return partialAccessPeriod; }

        public String getPartialAccessPeriodUnit() { return partialAccessPeriodUnit; }

        public boolean isNightPlan() { return isNightPlan; }

        public ArrayList<PlanCouponSet> getPlanCouponSetArrayList() { return planCouponSetArrayList; }

        public ArrayList<PlanCreditPackSet> getPlanCreditPackSetArrayList() { return planCreditPackSetArrayList; }

        public String getTaxablePrice() { return taxablePrice; }

        public boolean isRequestOnly() { return isRequestOnly; }
    }

    /**
     * Location of a plan: name, slug, a nested address and a list of photo URLs.
     */
    public class location implements Serializable{
        @SerializedName("name")
        private String name;

        @SerializedName("slug")
        private String slug;

        @SerializedName("address")
        private Address address;

        @SerializedName("photos")
        private ArrayList<Photos> photos = new ArrayList<>();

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

    /**
     * Resource type a plan grants; its photo list uses the same CouponsPhotosInPlan type as a
     * coupon's resource type.
     */
    public class resourceTypesInPlans implements Serializable{
        @SerializedName("name")
        private String resourceName;

        @SerializedName("slug")
        private String slug;

        @SerializedName("is_meeting_room")
        private boolean isMeetingRoom;

        @SerializedName("capacity")
        private String capacity;

        @SerializedName("number_of_enabled_resources")
        private int nuberOfEnabledResource;

        @SerializedName("photos")
        private ArrayList<CouponsPhotosInPlan> couponsPhotosList = new ArrayList<>();

        public ArrayList<CouponsPhotosInPlan> getCouponsPhotosList() {
            return couponsPhotosList;
        }

        public String getSlug() {
            return slug;
        }

        public String getResourceName() { return resourceName; }

        public int getNuberOfEnabledResource() { return nuberOfEnabledResource; }

        public String getCapacity() {
            return capacity;
        }

        public boolean isMeetingRoom() { return isMeetingRoom; }
    }

    /**
     * Every field is a String. If the server sends is_open_on_day as a JSON boolean, Gson's string
     * adapter turns it into "true" or "false", which is the literal PlansTimingsAdapter compares
     * against. The adapter also needs day to have at least three characters and each time at least
     * five, in HH:mm form.
     */
    public class Timings implements Serializable{
        @SerializedName("day")
        private String day;

        @SerializedName("day_of_week")
        private String day_of_week;

        @SerializedName("is_open_on_day")
        private String is_open_on_day;

        @SerializedName("open_time")
        private String open_time;

        @SerializedName("close_time")
        private String close_time;

        public String getDay() {
            return day;
        }

        public String getDay_of_week() {
            return day_of_week;
        }

        public String getIs_open_on_day() {
            return is_open_on_day;
        }

        public String getOpen_time() {
            return open_time;
        }

        public String getClose_time() {
            return close_time;
        }
    }

    /**
     * Coupon attached to a plan through PlanCouponSet; its access period fields are strings,
     * unlike the int period on the plan.
     */
    public class coupons implements Serializable{
        @SerializedName("name")
        private String name;

        @SerializedName("slug")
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
     * Smaller resource-type shape used inside a coupon: only a name and photos.
     */
    public class resourceType implements Serializable{
        @SerializedName("name")
        private String resourceName;

        @SerializedName("photos")
        private ArrayList<CouponsPhotosInPlan> couponsPhotosList = new ArrayList<>();

        public ArrayList<CouponsPhotosInPlan> getCouponsPhotosList() {
            return couponsPhotosList;
        }

        public String getResourceName() { return resourceName;}
    }

    /**
     * Static and unannotated, so Gson matches the JSON keys url, id and slug to the field names
     * directly; setUrl lets callers replace the URL after parsing.
     */
    public static class CouponsPhotosInPlan implements Serializable{
        String url;
        private String id, slug;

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
     * Credit pack referenced from PlanCreditPackSet; its count, price and validity stay as
     * strings.
     */
    public class creditsPack implements Serializable{
        @SerializedName("name")
        private String name;

        @SerializedName("slug")
        private String slug;

        @SerializedName("num_credits")
        private String numCredits;

        @SerializedName("price")
        private String price;

        @SerializedName("validity_in_days")
        private String validityInDays;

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

        public services getServices() {
            return services;
        }
    }

    public class services implements Serializable{
        @SerializedName("name")
        private String serviceName;

        public String getServiceName() {
            return serviceName;
        }
    }

    public class Photos implements Serializable{
        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }

    public class PlanCreditPackSet implements Serializable{
        public int id;

        @SerializedName("credit_pack")
        public creditsPack creditsPack;

        public String quantity;

        public int getId() {
            return id;
        }

        public creditsPack getCreditsPack() {
            return creditsPack;
        }

        public String getQuantity() {
            return quantity;
        }
    }

    /**
     * Same shape as PlanCreditPackSet, but it links a coupon instead of a credit pack.
     */
    public class PlanCouponSet implements Serializable{
        public int id;

        @SerializedName("coupon")
        public coupons coupons;

        public String quantity;

        public int getId() {
            return id;
        }

        public coupons getCoupons() {
            return coupons;
        }

        public String getQuantity() {
            return quantity;
        }
    }

    /**
     * Only the full_address text of the address object is kept.
     */
    public class Address implements Serializable{
        @SerializedName("full_address")
        private String fullAddress;

        public String getFullAddress() {
            return fullAddress;
        }
    }
}
