/*
 * Holds a LinkedIn profile: the name, the profile and picture URLs, and the positions, with the
 * lists wrapped in Values. getCurrentPosition scans a Values of positions for the one marked
 * current, and CurrentPosition reduces its nested Company to a name.
 */
package me.welretor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The LinkedIn profile of the member who signed in.
 */
public class LinkedInResponse {

    private String firstName;
    private String lastName;
    private String publicProfileUrl;
    private String pictureUrl;
    /**
     * Both wrappers start as Values holding an empty list, so a fresh instance yields empty lists
     * rather than null.
     */
    private Values<String> pictureUrls = new Values<>();
    private Values<CurrentPosition> positions = new Values<>();

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPublicProfileUrl() {
        return publicProfileUrl;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public Values<String> getPictureUrls() {
        return pictureUrls;
    }

    public Values<CurrentPosition> getPositions() {
        return positions;
    }

    /**
     * The first of the positions marked current, or null.
     */
    public CurrentPosition getCurrentPosition(Values<CurrentPosition> positions) {
        // Scans the positions passed in, not the field. A Values with an empty list returns null,
        // as does one with no current position.
        for (CurrentPosition position : positions.getValues()) {
            if (position.isCurrent) {
                return position;
            }
        }
        return null;
    }

    public static class Values<T> {
        private List<T> values = new ArrayList<>();

        public List<T> getValues() {
            return values;
        }
    }

    public static class CurrentPosition {
        private boolean isCurrent;
        private String title;
        private Company company;

        public String getCompany() {
            // Returns null when no company was given, instead of failing on the nested object.
            return company == null ? null : company.name;
        }

        public String getJob() {
            return title;
        }
    }

    private static class Company {
        private String name;
    }
}
