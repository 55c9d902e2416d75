/*
 * Holds one binary attachment (signature, photo, video or file) with its owning entity, GPS fix
 * and repository details, and is Serializable so it can be passed whole between components.
 * WriteBinaryFile moves the in-memory Bytes into a temp file and records its path in LocalPath,
 * after which GetImage decodes that file into a Bitmap.
 */
package binaries;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import exceptions.ExceptionManager;

import general.Registry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;

public class beBinary implements Serializable
{
    public String GUID;
    public int CompanyID;
    public String Extension = "PNG";
    public String LocalPath;
    public byte[] Bytes;
    public beBinary.enumBinaryType TypeID;
    public int Entity;
    public String EntityGUID;
    public String Ref1;
    public double Latitude = 0;
    public double Longitude = 0;
    public int Exported = 0;
    public String RepositoryFolder;
    public String FileName;

    public double SizeBytes;

    public String Provider;
    public double Accuracy;
    public long GpsDate;

    public int RepositoryID;
    public int Uploaded;

    /**
     * Returns true without writing anything when Bytes is null, leaving LocalPath as it was.
     */
    public boolean WriteBinaryFile() throws Exception
    {
        boolean result = false;
        try
        {
            if (this.Bytes!=null)
            {
                if (this.TypeID==enumBinaryType.NONE || this.Extension.equals(""))
                {
                    throw new Exception("Binary Type and Extension are required");
                }
                // The file is named after the GUID, so GUID abc with extension PNG gives abc.PNG;
                // TEMP_FOLDER is joined by plain concatenation, so it must end with a separator.
                String tempPath = this.GUID + "." + this.Extension;

                File tempFile = new File(Registry.TEMP_FOLDER + tempPath);
                FileOutputStream fos = new FileOutputStream(tempFile);
                fos.write(this.Bytes);
                fos.flush();
                fos.close();

                this.LocalPath = tempFile.getPath();

                // Once written, the content lives only in the file at LocalPath, which keeps the
                // serializable object small.
                this.Bytes = null;
            }
            result = true;
        }
        catch (Exception exc)
        {
            ExceptionManager.PublishThrow(exc, this.getClass().getSimpleName(), "WriteBinaryFile");
        }
        return result;
    }

    /**
     * Returns null when the file at LocalPath does not exist or BitmapFactory cannot decode it.
     */
    public Bitmap GetImage() throws Exception
    {
        Bitmap img = null;
        try
        {
            File fileImg = new File(this.LocalPath);
            if (fileImg.exists())
            {
                img = BitmapFactory.decodeFile(fileImg.getAbsolutePath());
            }
        }
        catch (Exception exc)
        {
            ExceptionManager.PublishThrow(exc, this.getClass().getSimpleName(), "GetImage");
        }
        return img;
    }

    public enum enumBinaryType
    {
        NONE(0),
        SIGNATURE(1),
        PICTURE(2),
        GALLERY_IMAGE(3),
        VIDEO(4),
        FILE(5);

        public int Value = 0;

        enumBinaryType(int value)
        {
            this.Value = value;
        }

        /**
         * Linear search by Value, with unknown codes falling back to NONE: fromInteger(3) gives
         * GALLERY_IMAGE and fromInteger(9) gives NONE.
         */
        public static enumBinaryType fromInteger(int value)
        {
            enumBinaryType result = NONE;
            for(enumBinaryType item : enumBinaryType.values())
            {
                if (item.Value == value)
                {
                    result = item;
                    break;
                }
            }
            return result;
        }
    }

}
