// Stand-in for the Google Play In-app Billing v3 helper classes (IAB sample code, not on Maven
// Central), in the package ActivityMyPlan imports: the outcome of one billing operation. Response 0
// is success; store answers are 1..8, the helper's own failures negative.
package app.core.store;

public class IabResult {
    public final int response;
    public final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }
}
