package chart;

import java.util.List;

import model.ActivityModel;

/**
 * The outcome of running a scanner: the contracts it found, or the reasons it failed.
 */
public interface ScannerCallback {
    void onSuccess(List<ActivityModel> models);

    void onFailure(String[] reasons);
}
