package me.welretor.api.model.v2.recommendations;

/**
 * A session the server recommends, with the algorithm that picked it.
 */
public class Recommendation {

    private String id;
    /**
     * Boxed, so it is null when the server sends no algorithm.
     */
    private Integer algorithmId;

    public String getId() {
        return id;
    }

    public Integer getAlgorithmId() {
        return algorithmId;
    }
}
