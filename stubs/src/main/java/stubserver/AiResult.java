// PLAIN STAND-IN for the AI step (face swap, image to video), which no package here can do: the "result" is the user's input image.
package stubserver;

final class AiResult {
    private AiResult() {
    }

    /** The result of a creation: the face or uploaded image it was made from, else the template's own picture. */
    static String produce(String inputImageUrl, String templateUrl) {
        return inputImageUrl != null && !inputImageUrl.isEmpty() ? inputImageUrl : templateUrl;
    }
}
