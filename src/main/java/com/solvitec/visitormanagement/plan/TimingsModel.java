package com.solvitec.visitormanagement.plan;

/**
 * Holds LocationPhotos, the photo rows that ResourcePhotosAdapter shows.
 */
public class TimingsModel {

    public static class LocationPhotos {
        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
