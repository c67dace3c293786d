// Stand-in for the native PDF renderer, which Robolectric lacks: reads the document with Apache
// PDFBox and renders each page plain white.
package daltatix.physicssolution;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false, minSdk = 35)
public class ShadowPdfProcessor {
    private PDDocument document;

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams loadParams) throws IOException {
        // loadParams is ignored, so a password in it has no effect here, unlike the platform
        // processor, which uses it to open protected documents.
        document = Loader.loadPDF(new RandomAccessReadBuffer(new FileInputStream(input.getFileDescriptor())));
    }

    @Implementation
    protected int getNumPages() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected int getPageWidth(int pageNum) {
        return (int) document.getPage(pageNum).getMediaBox().getWidth();
    }

    @Implementation
    protected int getPageHeight(int pageNum) {
        return (int) document.getPage(pageNum).getMediaBox().getHeight();
    }

    @Implementation
    protected void retainPage(int pageNum) {
    }

    @Implementation
    protected void releasePage(int pageNum) {
    }

    @Implementation
    protected void renderPage(int pageNum, Bitmap bitmap, Rect destClip, Matrix transform,
            RenderParams renderParams, boolean renderFormFields) {
        // destClip, transform, renderParams and renderFormFields are ignored and the whole bitmap
        // is filled. The platform renderer instead draws the page's content into the clipped,
        // transformed area.
        bitmap.eraseColor(Color.WHITE);
    }
}
